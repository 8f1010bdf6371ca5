/*
 * Tests PpmCodec.read on hand-built byte streams: ASCII and binary headers with comments, 8- and
 * 16-bit samples scaled to 0..255, and rejection of an unsupported magic number and of short data.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PpmCodecTest {

    private static int[] read(byte[] data) throws IOException {
        return Img.pixels(PpmCodec.read(new ByteArrayInputStream(data)));
    }

    private static byte[] bytes(String header, int... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // US-ASCII encoding turns non-ASCII comment text into '?', which is harmless inside a '#'
        // comment; each body int is written as one byte.
        out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
        for (int b : body) out.write(b);
        return out.toByteArray();
    }

    @Test void asciiAndBinaryVariantsDecodeAlike() throws IOException {
        int[] rgb = { 0xFFFF8000, 0xFF0000FF };
        assertArrayEquals(rgb, read(bytes("P3\n# 注释\n2 1 # 行尾注释\n255\n255 128 0\n# 中间\n0 0 255\n")));
        // All header fields on one line, separated by spaces, then one whitespace byte before the
        // raw samples.
        assertArrayEquals(rgb, read(bytes("P6 2 1 255\n", 255, 128, 0, 0, 0, 255)));
        // Grey P5 samples become equal R, G and B; a comment may sit before maxval.
        assertArrayEquals(new int[] { 0xFF000000, 0xFF808080 }, read(bytes("P5\n2 1\n# c\n255\n", 0, 128)));
    }

    @Test void sixteenBitSamplesAreBigEndianAndScaled() throws IOException {
        // 0x8000 = 32768 × 255 / 65535 ≈ 127.5, rounding to 0x80; 0xFFFF maps to 255.
        assertArrayEquals(new int[] { 0xFF808080, 0xFFFFFFFF },
                read(bytes("P5\n2 1\n65535\n", 0x80, 0x00, 0xFF, 0xFF)));
        // maxval 1023：512 → round(127.6) = 128
        assertArrayEquals(new int[] { 0xFF80FF00 },
                read(bytes("P6\n1 1\n1023\n", 0x02, 0x00, 0x03, 0xFF, 0x00, 0x00)));
    }

    @Test void badMagicAndTruncatedDataAreRejected() {
        // P4, a magic number not handled; then five bytes where six are needed, five numbers where
        // six are needed, and a header cut off before the height.
        assertThrows(IOException.class, () -> read(bytes("P4\n1 1\n", 0)));
        assertThrows(IOException.class, () -> read(bytes("P6\n2 1\n255\n", 1, 2, 3, 4, 5)));
        assertThrows(IOException.class, () -> read(bytes("P3\n2 1\n255\n1 2 3 4 5\n")));
        assertThrows(IOException.class, () -> read(bytes("P2\n2 ")));
    }
}
