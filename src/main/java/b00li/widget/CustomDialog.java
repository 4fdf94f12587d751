/*
 * Wraps an AlertDialog around a layout inflated once, tracks whether it is showing, and lets a
 * caller block in a modal loop until the dialog is hidden. The first show attaches the content
 * view and sets up the window, and later shows only show the dialog again. showModal runs a nested
 * Looper.loop on the calling thread. hide ends that loop by posting a runnable that throws
 * CancelModalException, which showModal catches. Cancelling the dialog also goes through hide
 * before the caller's listener runs.
 */
package b00li.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;

public class CustomDialog {
	private AlertDialog _dlg;
	private View _contentView;
	private boolean _attached;
	private boolean _modaling;
	private Handler _handler;
	private boolean _showing;
	private boolean _keepTheme;
	private Context _ctx;
	private DialogInterface.OnCancelListener _onCancel;
	private int _width = 0, _height = 0;
	private boolean _hideStatusBar = false;
	private int _position = Gravity.CENTER;
	private int _naturalBarHeight = -1;

	public boolean noDIM = false;

	public CustomDialog(Context ctx, int resId, boolean keepTheme) {
		_dlg = new AlertDialog.Builder(ctx).create();
		_contentView = LayoutInflater.from(ctx).inflate(resId, null);
		_attached = false;
		_modaling = false;
		_handler = new Handler();
		_showing = false;
		_keepTheme = keepTheme;

		// Calling hide first ends any running modal loop and clears the showing flag before the
		// caller's listener sees the cancel.
		_dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				hide();
				if (_onCancel != null)
					_onCancel.onCancel(dialog);
			}
		});
	}

	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		if (_dlg != null)
			_dlg.setOnShowListener(listener);
	}

	public CustomDialog(Context ctx, int resId, boolean keepTheme,
			boolean hideStatusBar, int width, int height) {
		this(ctx, resId, keepTheme);
		_width = width;
		_height = height;
		// hideStatusBar only adds the layout-in-screen flags.
		_hideStatusBar = hideStatusBar;
	}

	public CustomDialog(Context ctx, int resId, boolean keepTheme,
			boolean hideStatusBar, int width, int height, int position) {
		this(ctx, resId, keepTheme, hideStatusBar, width, height);
		_position = position;
	}

	public void setCancelable(boolean flag) {
		_dlg.setCancelable(flag);
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
		_dlg.setCanceledOnTouchOutside(cancel);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener onCancel) {
		_onCancel = onCancel;
	}

	public void setTitle(CharSequence title) {
		_dlg.setTitle(title);
	}

	public void setTitle(int resId) {
		_dlg.setTitle(resId);
	}

	public View getContentView() {
		return _contentView;
	}

	/**
	 * A resource id of 0 removes the background. Otherwise the raw resource is decoded as an
	 * RGB_565 bitmap, and any failure is printed and leaves the background as it was.
	 */
	public void setWindowBackground(int res) {
		if (_dlg != null) {
			if (res == 0)
				_dlg.getWindow().setBackgroundDrawable(null);
			else {
				try {
					InputStream iStream = getContentView().getResources()
							.openRawResource(res);
					Options options = new Options();
					options.inPreferredConfig = Config.RGB_565;
					options.inPurgeable = true;
					options.inInputShareable = true;
                    Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, options);
					iStream.close();
					BitmapDrawable dra = new BitmapDrawable(getContentView().getResources(),
							bitmap);
					_dlg.getWindow().setBackgroundDrawable(dra);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Setup runs only on the first call. The window size, gravity, flags and dim set then carry
	 * over to later calls, which only call show on the dialog.
	 */
	@SuppressWarnings("deprecation")
	public void show() {
		if (_showing)
			return;
		_showing = true;

		if (!_attached) {
			_attached = true;

			// With keepTheme the view goes inside the AlertDialog's own frame with 4 px spacing.
			// The other path shows first so that the window exists, then replaces the window's
			// content and makes its background transparent.
			if (_keepTheme) {
				_dlg.setView(_contentView, 4, 4, 4, 4);
				_dlg.show();
			} else {
				_dlg.show();
				Window window = _dlg.getWindow();
				if (window == null)
					return;

				ViewGroup.LayoutParams params;
				// A nonzero width fixes the window at width by height and lets the content fill
				// it. A width of 0 lets the content wrap.
				if (_width != 0) {
					window.setLayout(_width, _height);
					window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}

				if (_hideStatusBar) {
					window.setFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
					window.setFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
							WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
				}
				window.setGravity(_position);

				_dlg.setContentView(_contentView, params);
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			}
			// Clearing these two flags lets the window, and text fields in the content view, take
			// focus and the soft keyboard.
			_dlg.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			// noDIM is read only on the first show, so it has to be set before then.
			if (noDIM) {
				WindowManager.LayoutParams params = _dlg.getWindow()
						.getAttributes();
				params.dimAmount = 0f;
				_dlg.getWindow().setAttributes(params);
			}
		} else
			_dlg.show();
	}

	/**
	 * Returns false at once if a modal loop is already running, and otherwise returns true once
	 * hide ends the loop. The calling thread must have a Looper, and other work queued on that
	 * thread keeps running inside the nested loop.
	 */
	public boolean showModal() {
		if (_modaling)
			return false;
		show();

		_modaling = true;
		try {
			// nested message loop, left by CancelModalException thrown from hide()
			Looper.loop();
		} catch (CancelModalException e) {
		} finally {
			_dlg.hide();
			_showing = false;
			_modaling = false;
		}

		return true;
	}

	public void hide() {
		_dlg.hide();
		_showing = false;
		if (_modaling) {
			// Posting at the front makes the throw the next thing the nested loop runs. The flag
			// is checked again inside the runnable, so a post that runs after the loop has ended
			// does nothing.
			_handler.postAtFrontOfQueue(new Runnable() {
				public void run() {
					if (_modaling)
						throw new CancelModalException();
				}
			});
		}
	}

	public boolean isShowing() {
		return _showing;
	}

	public boolean isModaling() {
		return _modaling && _showing;
	}

	public void dismiss() {
		hide();
		_dlg.dismiss();
	}

	static class CancelModalException extends RuntimeException {
		public CancelModalException() {
		}
	}
}
