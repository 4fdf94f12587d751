/*
 * Shows a centered custom toast with the given text, and each show call shows it again until a
 * countdown of the requested length hides it. show sizes the layout to the text and starts a
 * CountDownTimer only while the toast is marked hidden. The timer's onFinish calls hide, which
 * cancels the toast and marks it hidden again.
 */
package b00li.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrozo.lite.R;

public class ToastCustom {
	private static ToastCustom instance = null;

	private Toast toast;
	private TextView toast_content;
	private TimeCount time;
	private boolean canceled = true;
	private Context ctx;
	private View llContainer;
	private LinearLayout linearLayout;

	/**
	 * Always builds a new instance and stores it in the static field, which hide clears.
	 */
	public static ToastCustom getInstance(Context ctx) {
		return instance = new ToastCustom(ctx);
	}

	public ToastCustom(Context ctx) {
		this(ctx, new Handler());
	}

	public ToastCustom(Context ctx, Handler mHandler) {

		llContainer = LayoutInflater.from(ctx).inflate(
				R.layout.custom_toast_succ, null, false);
		linearLayout = (LinearLayout) llContainer
				.findViewById(R.id.toast_custom_parent);
		toast_content = (TextView) llContainer.findViewById(R.id.tvToastContent);

		if (toast == null) {
			toast = new Toast(ctx);
		}
		this.ctx = ctx;
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);

	}

	public void show(String text, int duration) {
		// A new timer object is made on every call but is only started after a hide. An already
		// running countdown keeps going and still ends in hide.
		time = new TimeCount(duration, 1000);
		toast_content.setText(text);
		// The minimum width is the measured text width plus twice the dimension, so 300 px of text
		// and a 40 px dimension give 380 px.
		int len = (int) Scale.getTextWidth(toast_content, text)
				+ (int) ctx.getResources().getDimension(
						R.dimen.search_spinner_type_width) * 2;
		linearLayout.setMinimumWidth(len);
		toast.setView(llContainer);

		// Only the first call after a hide starts the timer that hides the toast. Every call shows
		// it, so a call after the toast has gone by itself shows it again.
		if (canceled) {
			time.start();
			canceled = false;
		}
		showUntilCancel();
	}

	public void hide() {
		if (null != toast) {
			toast.cancel();
		}
		instance = null;
		canceled = true;
	}

	private void showUntilCancel() {
		if (canceled) {
			return;
		} else {
			toast.show();
		}
	}

	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			hide();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
