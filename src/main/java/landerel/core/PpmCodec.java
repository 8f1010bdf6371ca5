/*
 * Reads and writes Netpbm images without ImageIO. read pulls the magic, width, height and maxval
 * through nextToken in that order, then reads the whole rest of the stream. It decodes that body
 * as binary samples of 1 or 2 big-endian bytes, or as ASCII integers. Each sample is rescaled to
 * 0..255 and packed into an opaque ARGB pixel. The writers emit 8-bit P6 RGB or P5 luminance,
 * filling one row buffer at a time.
 */
package landerel.core;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

/**
 * 不依赖 ImageIO 的 PPM 读写器，完全自包含：
 * 读取 P2/P3/P5/P6（含 16-bit 样本），写出 8-bit P6 / P5。
 */
public final class PpmCodec {
    private PpmCodec() {}

    public static boolean isPnm(byte[] head) {
        // This is a two-byte sniff: a shorter array yields false rather than an index error.
        return head.length >= 2 && head[0] == 'P' && (head[1] >= '2' && head[1] <= '6');
    }

    public static BufferedImage read(File f) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            return read(in);
        }
    }

    public static BufferedImage read(InputStream raw) throws IOException {
        PushbackInputStream in = new PushbackInputStream(raw, 4096);
        String magic = nextToken(in);
        // P6 is binary color, P5 binary gray, P3 ASCII color and P2 ASCII gray.
        boolean color = magic.equals("P6") || magic.equals("P3");
        boolean binary = magic.equals("P6") || magic.equals("P5");
        // Any other magic is rejected here, before width and height are read.
        if (!color && !magic.equals("P5") && !magic.equals("P2")) {
            throw new IOException("不是 PPM/PGM 文件：" + magic);
        }
        int w = Integer.parseInt(nextToken(in));
        int h = Integer.parseInt(nextToken(in));
        int maxval = Integer.parseInt(nextToken(in));
        // maxval must lie in 1..65535; the Netpbm sample range and the divisor in scale both
        // depend on it.
        if (w <= 0 || h <= 0 || maxval <= 0 || maxval > 65535) throw new IOException("PPM 头不合法");

        // The product is computed in long so that a header such as 50000x50000 (2.5e9 pixels) is
        // caught before it can overflow an int.
        long pixelCount = (long) w * h;
        if (pixelCount > Integer.MAX_VALUE) throw new IOException("PPM 头不合法");

        int[] px;
        // Samples are rescaled linearly: with maxval 65535, a sample of 32768 becomes
        // round(127.50)=128.
        double scale = 255.0 / maxval;

        if (binary) {
            // A maxval above 255 means two bytes per sample.
            int bytesPerSample = maxval > 255 ? 2 : 1;
            int perPixel = color ? 3 : 1;
            long dataLen = pixelCount * perPixel * bytesPerSample;
            if (dataLen > Integer.MAX_VALUE) throw new IOException("PPM 头不合法");
            int off = 0;
            // 头之后恰好一个空白，已被 nextToken 吃掉了。读剩余字节即可
            // 注意：maxval 头后紧跟的那一个空白字符是 nextToken 实现的一部分
            byte[] rest = in.readAllBytes();
            // Bytes beyond dataLen are ignored; a short body fails here, before the pixel array is
            // allocated.
            if (dataLen > rest.length) throw new IOException("PPM 数据不完整");
            px = new int[(int) pixelCount];

            for (int i = 0; i < px.length; i++) {
                int r, g, b;
                if (color) {
                    r = readSample(rest, off, bytesPerSample); off += bytesPerSample;
                    g = readSample(rest, off, bytesPerSample); off += bytesPerSample;
                    b = readSample(rest, off, bytesPerSample); off += bytesPerSample;
                } else {
                    // A gray sample is copied into all three channels.
                    r = g = b = readSample(rest, off, bytesPerSample); off += bytesPerSample;
                }
                // Alpha is fixed at 255, since Netpbm carries no transparency.
                px[i] = Img.argb(255, clampScale(r, scale), clampScale(g, scale), clampScale(b, scale));
            }
        } else {
            // ASCII，按整数序列解析
            String body = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // 去掉注释
            body = body.replaceAll("#[^\\n]*", " ");
            // The trim stops split from producing an empty first token from leading whitespace.
            String[] toks = body.trim().split("\\s+");
            long need = pixelCount * (color ? 3 : 1);
            // Surplus tokens are ignored; a non-numeric token makes Integer.parseInt throw
            // NumberFormatException, which is unchecked.
            if (toks.length < need) throw new IOException("PPM 数据不完整");
            px = new int[(int) pixelCount];
            int t = 0;
            for (int i = 0; i < px.length; i++) {
                if (color) {
                    int r = Integer.parseInt(toks[t++]);
                    int g = Integer.parseInt(toks[t++]);
                    int b = Integer.parseInt(toks[t++]);
                    px[i] = Img.argb(255, clampScale(r, scale), clampScale(g, scale), clampScale(b, scale));
                } else {
                    int v = clampScale(Integer.parseInt(toks[t++]), scale);
                    px[i] = Img.argb(255, v, v, v);
                }
            }
        }
        return Img.fromPixels(w, h, px);
    }

    private static int readSample(byte[] d, int off, int bps) {
        if (bps == 1) return d[off] & 0xFF;
        // Two-byte samples are big-endian: bytes 0x01 0x00 give 256.
        return ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF); // PGM 16-bit 是 big-endian
    }

    private static int clampScale(int v, double scale) {
        // Clamping also absorbs samples larger than maxval, which would otherwise scale above 255.
        return Img.clamp((int) Math.round(v * scale), 0, 255);
    }

    /** 读取头部一个 whitespace 分隔的 token，跳过 # 注释行 */
    private static String nextToken(PushbackInputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // This loop skips whitespace and '#' comments; it exits holding the first character of the
        // token.
        while ((c = in.read()) != -1) {
            if (c == '#') { // 跳过到行尾
                while ((c = in.read()) != -1 && c != '\n') {}
                continue;
            }
            if (!Character.isWhitespace(c)) break;
        }
        // End of stream before any token character counts as a truncated header.
        if (c == -1) throw new EOFException("PPM 头提前结束");
        // The whitespace that ends the token is read and not pushed back, which positions the
        // stream at the first body byte after maxval.
        while (c != -1 && !Character.isWhitespace(c)) {
            sb.append((char) c);
            c = in.read();
        }
        return sb.toString();
    }

    /** 写 8-bit P6 */
    public static void writePpm(File f, BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = Img.pixels(img);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            // One row buffer is reused for every row; alpha is dropped, since P6 stores RGB only.
            byte[] row = new byte[w * 3];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    row[x * 3] = (byte) ((c >> 16) & 0xFF);
                    row[x * 3 + 1] = (byte) ((c >> 8) & 0xFF);
                    row[x * 3 + 2] = (byte) (c & 0xFF);
                }
                out.write(row);
            }
        }
    }

    /** 写 8-bit PGM（按亮度转为单通道） */
    public static void writePgm(File f, BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = Img.pixels(img);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
            out.write(("P5\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            byte[] row = new byte[w];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int c = px[y * w + x];
                    // The weights sum to 1, so lum stays within 0..255; the byte cast stores
                    // 128..255 as negative Java bytes, but they are written out as the intended
                    // unsigned values.
                    int lum = (int) Math.round(0.2126 * ((c >> 16) & 0xFF) + 0.7152 * ((c >> 8) & 0xFF) + 0.0722 * (c & 0xFF));
                    row[x] = (byte) lum;
                }
                out.write(row);
            }
        }
    }
}
