package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls as a marquee: always, or only while it has focus.
 */
public class MarqueenTextView extends TextView {

	public MarqueenTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * With true the text scrolls only while the view is focused; with false it scrolls without
	 * focus. A TextView runs its marquee while it is focused or selected.
	 */
	public void setFocusToScroll(boolean focusToScroll) {
		setSelected(!focusToScroll);
	}
}
