/*
 * Resizes a whole view tree laid out for one screen size so that it fits another, and measures
 * text width at a view's text size. scaleToFit rewrites one view's padding, layout size, margins
 * and, if asked, its text size in place. It then calls itself for each child of a ViewGroup with
 * the same factors, so the whole subtree is scaled in one pass.
 */
package b00li.util;

import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Scale {
    /**
     * Each scaled value becomes round(value / standardSize * screenSize * ratio), so padding 20
     * with standardSize 720, screenSize 1080 and ratio 1 becomes 30. Only values above 1 change,
     * so 0, 1 and the negative MATCH_PARENT and WRAP_CONTENT sizes are kept.
     */
    public static void scaleToFit(float screenSize, float standardSize, float widthRatio,
            float heightRatio, View v, boolean isScaleWidth, boolean isScaleHeight, boolean isScaleText) {

        int left = v.getPaddingLeft();
        if (left > 1 && isScaleWidth) {
            left = Math.round(left / standardSize * screenSize * widthRatio);
        }

        int right = v.getPaddingRight();
        if (right > 1 && isScaleWidth) {
            right = Math.round(right / standardSize * screenSize * widthRatio);
        }

        int top = v.getPaddingTop();
        if (top > 1 && isScaleHeight) {
            top = Math.round(top / standardSize * screenSize * heightRatio);
        }

        int bottom = v.getPaddingBottom();
        if (bottom > 1 && isScaleHeight) {
            bottom = Math.round(bottom / standardSize * screenSize * heightRatio);
        }

        // Padding is written back even when none of it was scaled.
        v.setPadding(left, top, right, bottom);

        // The layout params object is changed in place.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null) {
            if (lp.width > 1 && isScaleWidth) {
                lp.width = Math.round(lp.width / standardSize * screenSize * widthRatio);
            }
            if (lp.height > 1 && isScaleHeight) {
                lp.height = Math.round(lp.height / standardSize * screenSize * heightRatio);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;

                if (mlp.topMargin > 1 && isScaleHeight) {
                    mlp.topMargin = Math.round(mlp.topMargin / standardSize * screenSize
                            * heightRatio);
                }
                if (mlp.bottomMargin > 1 && isScaleHeight) {
                    mlp.bottomMargin = Math.round(mlp.bottomMargin / standardSize *
                            screenSize * heightRatio);
                }
                if (mlp.leftMargin > 1 && isScaleWidth) {
                    mlp.leftMargin = Math.round(mlp.leftMargin / standardSize *
                            screenSize * widthRatio);
                }
                if (mlp.rightMargin > 1 && isScaleWidth) {
                    mlp.rightMargin = Math.round(mlp.rightMargin / standardSize *
                            screenSize * widthRatio);
                }
            }

            // Text is only scaled when the view has layout params, and it always uses widthRatio.
            // Pixels are the unit that getTextSize returns.
            if (isScaleText && v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() / standardSize * screenSize * widthRatio);
            }
        }

        // Children are visited after the view itself, with the same ratios and flags, so each view
        // in the tree is scaled once per call.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int childViewCount = g.getChildCount();
            for (int i = 0; i < childViewCount; i++) {
                scaleToFit(screenSize, standardSize, widthRatio, heightRatio, g.getChildAt(i), isScaleWidth, isScaleHeight, isScaleText);
            }
        }
    }

    /**
     * Only the text size is copied onto a fresh Paint, so the result is the pixel width of the
     * text at that size with the default typeface.
     */
    public static float getTextWidth(TextView tv, String text) {
        Paint paint = new Paint();
        paint.setTextSize(tv.getTextSize());

        return paint.measureText(text);
    }
}
