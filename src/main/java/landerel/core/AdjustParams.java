/*
 * A holder for the adjustment settings, where zero in every field means no change. reset,
 * isIdentity and copy each name all thirteen fields by hand, so a new field must be added to all
 * three.
 */
package landerel.core;

/**
 * 调整面板的全部参数。所有字段统一为浮点，0 为恒等值。
 */
public class AdjustParams {
    public double exposure;     // 曝光度
    public double brightness;   // 亮度
    public double contrast;     // 对比度

    public double temperature;  // 色温
    public double tint;         // 色彩
    public double saturation;   // 饱和度
    public double vibrance;     // 自然饱和度
    public double highlights;   // 高光
    public double shadows;      // 阴影
    public double whites;       // 白色
    public double blacks;       // 黑色
    public double clarity;      // 清晰度

    // 细节
    public double sharpen;     // 锐化

    public void reset() {
        tint = temperature = contrast = brightness = exposure = 0;
        blacks = whites = shadows = highlights = 0;
        vibrance = saturation = 0;
        sharpen = clarity = 0;
    }

    /**
     * Exact comparison: a tiny leftover such as 1e-9 counts as a real adjustment, while -0.0
     * equals 0 and counts as identity.
     */
    public boolean isIdentity() {
        return exposure == 0 && brightness == 0 && contrast == 0 && temperature == 0 && tint == 0
                && saturation == 0 && vibrance == 0 && highlights == 0 && shadows == 0 && whites == 0
                && blacks == 0 && clarity == 0
                && sharpen == 0;
    }

    /**
     * A field-by-field copy, so later edits to one instance do not affect the other.
     */
    public AdjustParams copy() {
        AdjustParams p = new AdjustParams();
        p.exposure = exposure;
        p.brightness = brightness;
        p.contrast = contrast;
        p.temperature = temperature;
        p.tint = tint;
        p.saturation = saturation;
        p.vibrance = vibrance;
        p.highlights = highlights;
        p.shadows = shadows;
        p.whites = whites;
        p.blacks = blacks;
        p.clarity = clarity;
        p.sharpen = sharpen;
        return p;
    }
}
