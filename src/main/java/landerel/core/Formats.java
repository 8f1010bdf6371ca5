/*
 * Static helpers for image files. load checks the file header for PNM and uses PpmCodec for it,
 * and ImageIO for everything else. save optionally rescales, then picks a writer by format name;
 * JPG, BMP and GIF are first flattened onto white because they lose alpha. extension and
 * isImageFile look only at the file name.
 */
package landerel.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * 多格式图片读写。
 * 读：ImageIO 支持的格式，以及 PPM/PGM。
 * 写：PNG/JPG/BMP/GIF/TIFF（ImageIO）、PPM、PGM。可选质量与输出尺寸缩放。
 */
public final class Formats {
    private Formats() {}

    public static final String[] SAVE_FORMATS = {"png", "jpg", "bmp", "gif", "tiff", "ppm", "pgm"};

    /**
     * The text after the last dot, lowercased: "photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and
     * a name with no dot gives "".
     */
    public static String extension(File f) {
        String name = f.getName();
        int d = name.lastIndexOf('.');
        return d < 0 ? "" : name.substring(d + 1).toLowerCase(Locale.ROOT);
    }

    /** 读取任意支持的图片，文件头为 PNM 时走 PpmCodec */
    public static BufferedImage load(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] head = new byte[16];
            int n = in.read(head);
            // read may return fewer than 16 bytes, or -1 for an empty file, so the PNM test runs
            // only when at least two bytes arrived; otherwise ImageIO is tried.
            if (n >= 2 && PpmCodec.isPnm(head)) return PpmCodec.read(f);
        }
        BufferedImage img = ImageIO.read(f);
        // ImageIO.read returns null when no reader accepts the file, which becomes an IOException
        // here.
        if (img == null) throw new IOException("无法识别的图片格式：" + f.getName());
        return Img.copy(img);
    }

    /**
     * 按指定格式、质量、缩放比例写出。
     * @param quality 0~1，仅 JPG 生效
     * @param scalePercent 输出尺寸相对百分比，100 为原尺寸
     */
    public static void save(File f, BufferedImage src, String format, float quality, int scalePercent) throws IOException {
        BufferedImage img = src;
        if (scalePercent != 100) {
            // Integer percent scaling: 1000 px at 33% gives 330, and 2 px at 10% gives 0, which is
            // raised to 1.
            int w = Math.max(1, src.getWidth() * scalePercent / 100);
            int h = Math.max(1, src.getHeight() * scalePercent / 100);
            img = Img.resize(src, w, h);
        }
        // Dispatch uses the lowercased name, but ImageIO.write below receives the string as given,
        // and equalsIgnoreCase handles the case for bmp and gif.
        switch (format.toLowerCase(Locale.ROOT)) {
            case "ppm":
                PpmCodec.writePpm(f, img);
                return;
            case "pgm":
                PpmCodec.writePgm(f, img);
                return;
            case "jpg":
            case "jpeg":
                writeJpeg(f, flattenForJpeg(img), quality);
                return;
            case "png":
            case "bmp":
            case "gif":
            case "tiff":
                // BMP and GIF are flattened onto white; PNG and TIFF are written as they are,
                // keeping alpha.
                BufferedImage out = format.equalsIgnoreCase("bmp") || format.equalsIgnoreCase("gif") ? flattenOnWhite(img) : img;
                // ImageIO.write returns false when no writer exists for the format name.
                if (!ImageIO.write(out, format, f)) {
                    throw new IOException("当前环境不支持写出 " + format);
                }
                return;
            default:
                throw new IOException("不支持的格式：" + format);
        }
    }

    /** JPEG 不带 alpha，直接扁平化到白底 */
    private static BufferedImage flattenForJpeg(BufferedImage img) {
        return flattenOnWhite(img);
    }

    /**
     * TYPE_INT_RGB has no alpha; filling white first makes a fully transparent pixel come out
     * white and half-transparent pixels blend toward white.
     */
    private static BufferedImage flattenOnWhite(BufferedImage img) {
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return rgb;
    }

    private static void writeJpeg(File f, BufferedImage img, float quality) throws IOException {
        Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpg");
        if (!it.hasNext()) throw new IOException("无 JPEG 写出器");
        ImageWriter writer = it.next();
        // A FileOutputStream truncates an existing file, so no bytes of a longer old file remain.
        try (OutputStream os = new FileOutputStream(f); ImageOutputStream ios = ImageIO.createImageOutputStream(os)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality is clamped to 0.05..1, so 0 becomes 0.05 and 1.5 becomes 1.0.
            param.setCompressionQuality(Math.max(0.05f, Math.min(1.0f, quality)));
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            // The writer is disposed even when writing throws; the streams are closed by
            // try-with-resources.
            writer.dispose();
        }
    }

    /** 文件过滤：是否图片文件 */
    public static boolean isImageFile(File f) {
        // Checks the extension only, not the content, so a .webp file passes here yet load throws
        // an IOException when no ImageIO reader accepts it.
        switch (extension(f)) {
            case "png": case "jpg": case "jpeg": case "bmp": case "gif":
            case "tiff": case "tif": case "ppm": case "pgm": case "webp":
                return true;
            default:
                return false;
        }
    }
}
