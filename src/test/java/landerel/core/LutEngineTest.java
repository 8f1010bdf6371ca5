package landerel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LutEngineTest {
    private static final int[] PX = { 0xFF000000, 0xFF404040, 0x80FFFFFF, 0xFF2080C0 };

    private static int[] apply(AdjustParams p) {
        return Img.pixels(LutEngine.apply(Img.fromPixels(4, 1, PX), p));
    }

    @Test void identityReturnsACopy() {
        BufferedImage src = Img.fromPixels(4, 1, PX);
        for (AdjustParams p : new AdjustParams[] { null, new AdjustParams() }) {
            BufferedImage out = LutEngine.apply(src, p);
            assertNotSame(src, out);
            assertArrayEquals(PX, Img.pixels(out));
        }
    }

    @Test void resultsClampToTheByteRangeAndKeepAlpha() {
        AdjustParams p = new AdjustParams();
        p.exposure = 3;
        int[] up = apply(p);
        assertEquals(0xFF000000, up[0]);
        assertEquals(0xFFFFFFFF, up[1]);
        assertEquals(0x80FFFFFF, up[2]);
        p.reset();
        p.brightness = -100;
        p.contrast = 100;
        assertEquals(0xFF000000, apply(p)[1]);
        assertEquals(0x80, apply(p)[2] >>> 24);
    }

    @Test void toneAndColourRulesMoveTheRightWay() {
        AdjustParams p = new AdjustParams();
        p.exposure = 1;
        assertEquals(0xFF808080, apply(p)[1]); // 一档曝光翻倍
        p.reset();
        p.saturation = -100;
        int gray = apply(p)[3];
        assertEquals((gray >> 16) & 0xFF, gray & 0xFF);
        p.reset();
        p.temperature = 100;
        int warm = apply(p)[1];
        assertTrue(((warm >> 16) & 0xFF) > 0x40 && (warm & 0xFF) < 0x40);
        p.reset();
        p.shadows = 100;
        assertTrue((apply(p)[1] & 0xFF) > 0x40);
    }
}
