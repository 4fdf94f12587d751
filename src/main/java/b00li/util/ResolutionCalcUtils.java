/*
 * Scales a length given for a reference screen, either 720x1280 or 1080x1920, to the real screen
 * size passed to the constructor. The caller chooses the reference on each call.
 */
package b00li.util;

import android.util.Log;

public class ResolutionCalcUtils {
    public static enum DisplayEnum {
        HD720P(0), HD1080P(1);
        private int value = 0;

        private DisplayEnum(int value) {
            this.value = value;
        }
    }

    private DisplayEnum defRef = DisplayEnum.HD720P;

    public DisplayEnum getDefRef() {
        return defRef;
    }

    public void setDefRef(DisplayEnum defRef) {
        this.defRef = defRef;
    }

    private int realWidth;
    private int realHeight;
    private float density;
    private int dpi;

    /**
     * Row 0 holds the 720x1280 pair and row 1 holds the 1080x1920 pair, indexed by the enum's
     * value. Each row is width first, then height.
     */
    private int[][] referenceSizes = new int[2][2];

    public ResolutionCalcUtils(int argrealWidth, int argrealHeight,
            float argdensity, int argdpi) {
        realWidth = argrealWidth;
        realHeight = argrealHeight;
        density = argdensity;
        dpi = argdpi;
        Log.w("ResolutionCalcUtils ", "return realWidth=" + argrealWidth
                + ",realHeight=" + realHeight + ",density=" + argdensity + ",dpi="
                + argdpi);
        referenceSizes[0] = new int[] { 720, 1280 };
        referenceSizes[1] = new int[] { 1080, 1920 };
    }

    public int getWidth(int srcWidth, DisplayEnum ref) {
        // Divides by the reference row's second entry, then multiplies by the real width, in
        // float, and truncates. getWidth(100, HD720P) on a 1920-wide screen gives 100 / 1280 *
        // 1920 = 150.
        return (int) ((float) srcWidth / (float) referenceSizes[ref.value][1] * realWidth);
    }

    public int getHeight(int srcHeight, DisplayEnum ref) {
        return (int) ((float) srcHeight / (float) referenceSizes[ref.value][0] * realHeight);
    }
}
