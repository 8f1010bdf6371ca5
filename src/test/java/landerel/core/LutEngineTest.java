/*
 * Tests LutEngine.apply on a fixed four-pixel row, setting one AdjustParams field at a time with
 * reset between cases and checking the direction the chosen pixel moves, that results stay within
 * 0..255 and that alpha is kept. Clarity and sharpen are checked on a 16×16 two-tone edge instead.
 */
package landerel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class LutEngineTest {
    /**
     * Black, dark grey 0x40, half-transparent white and R 0x20 G 0x80 B 0xC0; the tests below
     * refer to them by index.
     */
    private static final int[] PX = { 0xFF000000, 0xFF404040, 0x80FFFFFF, 0xFF2080C0 };

    private static int[] apply(AdjustParams p) {
        return Img.pixels(LutEngine.apply(Img.fromPixels(4, 1, PX), p));
    }

    @Test void identityReturnsACopy() {
        BufferedImage src = Img.fromPixels(4, 1, PX);
        // Null and default parameters both leave pixels unchanged yet still return a new image.
        for (AdjustParams p : new AdjustParams[] { null, new AdjustParams() }) {
            BufferedImage out = LutEngine.apply(src, p);
            assertNotSame(src, out);
            assertArrayEquals(PX, Img.pixels(out));
        }
    }

    @Test void resultsClampToTheByteRangeAndKeepAlpha() {
        AdjustParams p = new AdjustParams();
        p.exposure = 3;
        // Three stops multiply by 8: grey 0x40 reaches 0x200 and clamps to 0xFF, black stays 0 and
        // the white keeps alpha 0x80.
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
        // 0x40 doubled is 0x80 in every channel.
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

    /** 其余七项：各自把选定像素往注释所说的方向推。 */
    @Test void remainingSettingsMoveTheRightWay() {
        AdjustParams p = new AdjustParams();
        p.tint = 100; // 正值偏品红：R、B 升，G 降
        int grey = apply(p)[1];
        assertTrue(((grey >> 16) & 0xFF) > 0x40 && (grey & 0xFF) > 0x40 && ((grey >> 8) & 0xFF) < 0x40);
        p.reset();
        p.vibrance = 100; // 饱和度提高：通道差拉大
        int vivid = apply(p)[3];
        // B − R starts at 0xC0 − 0x20 = 0xA0 and must grow.
        assertTrue((vivid & 0xFF) - ((vivid >> 16) & 0xFF) > 0xC0 - 0x20);
        p.reset();
        p.highlights = -100; // 按亮度平方压暗：白色降得比深灰多
        int[] hi = apply(p);
        // White's drop in blue must exceed grey's, and grey must end below 0x40.
        assertTrue(0xFF - (hi[2] & 0xFF) > 0x40 - (hi[1] & 0xFF) && (hi[1] & 0xFF) < 0x40);
        p.reset();
        p.whites = 100; // 白点下移，灰变亮
        assertTrue((apply(p)[1] & 0xFF) > 0x40);
        p.reset();
        p.blacks = 100; // 黑点上移，深灰变黑
        assertEquals(0xFF000000, apply(p)[1]);

        // 清晰度与锐化都加大边缘两侧的反差
        int[] edge = new int[16 * 16];
        // Columns 0..7 are 0x60 and 8..15 are 0xA0; pixels 7 and 8 of row 8 straddle the edge and
        // must move past those values outward.
        for (int i = 0; i < edge.length; i++) edge[i] = i % 16 < 8 ? 0xFF606060 : 0xFFA0A0A0;
        for (int k = 0; k < 2; k++) {
            p.reset();
            if (k == 0) p.clarity = 100; else p.sharpen = 100;
            int[] out = Img.pixels(LutEngine.apply(Img.fromPixels(16, 16, edge), p));
            assertTrue(((out[8 * 16 + 7] >> 8) & 0xFF) < 0x60 && ((out[8 * 16 + 8] >> 8) & 0xFF) > 0xA0, k == 0 ? "清晰度" : "锐化");
        }
    }
}
