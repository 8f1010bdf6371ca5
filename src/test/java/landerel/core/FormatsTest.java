/*
 * Round-trip tests for Formats: every entry of SAVE_FORMATS is saved and loaded back, then checked
 * for size, colour within a per-format tolerance, and how the single transparent pixel comes back.
 * Further tests cover the scale argument's minimum size, failures on unknown formats and bad
 * files, and recognising PNM data whatever the file extension.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatsTest {
    /**
     * JUnit injects a fresh temporary directory for each test and removes it afterwards.
     */
    @TempDir Path dir;

    /** 10×6：左半红、右半蓝，右下角一个全透明像素。 */
    private static BufferedImage image() {
        BufferedImage img = new BufferedImage(10, 6, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 10; x++) img.setRGB(x, y, x < 5 ? 0xFFFF0000 : 0xFF0000FF);
        img.setRGB(9, 5, 0);
        return img;
    }

    private static int diff(int a, int b) {
        int d = 0;
        // Largest absolute difference over the three colour bytes, alpha ignored: 0xFF0000 against
        // 0xF00A05 gives max(15, 10, 5) = 15.
        for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF)));
        return d;
    }

    @Test void everySaveFormatReadsBack() throws IOException {
        for (String fmt : Formats.SAVE_FORMATS) {
            File f = dir.resolve("a." + fmt).toFile();
            // Quality 0.95 and last argument 100, which the size checks below require to keep the
            // image at 10×6.
            Formats.save(f, image(), fmt, 0.95f, 100);
            BufferedImage back = Formats.load(f);
            assertEquals(10, back.getWidth(), fmt);
            assertEquals(6, back.getHeight(), fmt);
            // JPEG is lossy, so up to 40 per channel is allowed; every other format must match
            // exactly.
            int tol = fmt.equals("jpg") ? 40 : 0;
            if (fmt.equals("pgm")) {
                // PGM keeps one grey level, so red reads back as the same value 0x36 in all three
                // channels.
                assertEquals(0xFF363636, back.getRGB(1, 1), fmt); // 0.2126 × 255 = 54
            } else {
                assertTrue(diff(0xFF0000, back.getRGB(1, 1)) <= tol, fmt);
                assertTrue(diff(0x0000FF, back.getRGB(8, 1)) <= tol, fmt);
            }
            // 透明像素：PNG/TIFF 保留，JPG/BMP/GIF 铺白底，PNM 丢掉 alpha 只剩黑。
            int corner = back.getRGB(9, 5);
            switch (fmt) {
                // Only the alpha byte is checked here; the colour of a fully transparent pixel is
                // not compared.
                case "png", "tiff" -> assertEquals(0, corner >>> 24, fmt);
                case "ppm", "pgm" -> assertEquals(0xFF000000, corner, fmt);
                default -> assertTrue(diff(0xFFFFFF, corner) <= tol, fmt);
            }
        }
    }

    @Test void scaledSizeHasAFloorOfOne() throws IOException {
        File f = dir.resolve("s5.png").toFile();
        // Scale 5 on 10×6 gives 0.5 by 0.3, which must come out as 1×1 rather than 0.
        Formats.save(f, image(), "png", 1f, 5);
        BufferedImage back = Formats.load(f);
        assertEquals(1, back.getWidth());
        assertEquals(1, back.getHeight());
    }

    @Test void unknownFormatAndUnreadableFilesFail() throws IOException {
        // A format outside the save list throws IOException rather than writing anything.
        assertThrows(IOException.class, () -> Formats.save(dir.resolve("a.webp").toFile(), image(), "webp", 1f, 100));
        File junk = dir.resolve("junk.png").toFile();
        // Three ASCII bytes, an empty file and a missing file must all fail with IOException.
        Files.write(junk.toPath(), new byte[] { 'x', 'y', 'z' });
        assertThrows(IOException.class, () -> Formats.load(junk));
        File empty = dir.resolve("empty.jpg").toFile();
        Files.write(empty.toPath(), new byte[0]);
        assertThrows(IOException.class, () -> Formats.load(empty));
        assertThrows(IOException.class, () -> Formats.load(dir.resolve("missing.png").toFile()));
    }

    @Test void pnmIsRecognisedByContentNotName() throws IOException {
        File f = dir.resolve("really-a-ppm.png").toFile();
        // P6 header for a 1×1 image with maxval 255, then bytes 1, 2, 3 as R, G, B, read back as
        // opaque 0x010203 despite the .png name.
        Files.write(f.toPath(), new byte[] { 'P', '6', '\n', '1', ' ', '1', '\n', '2', '5', '5', '\n', 1, 2, 3 });
        assertEquals(0xFF010203, Formats.load(f).getRGB(0, 0));
    }
}
