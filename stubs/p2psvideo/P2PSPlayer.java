/*
 * Stand-in for the P2PS SDK's player view (p2psvideo.P2PSPlayer), which no registry serves. It
 * plays its files through android.media.MediaPlayer, the system player, in both modes that
 * traditionalMode picks; the P2P transport is not rebuilt. Only the members that the app calls.
 */
package p2psvideo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class P2PSPlayer extends FrameLayout {
	/** The seek bar and labels that the player drives. */
	public interface IController {
		void attachPlayer(P2PSPlayer player);
		void detachPlayer();
		void showController();
		void hideController();
		void statusChanged();
		void updatePosition(int position, int duration);
		void playSourceChanged();
	}

	/** With handleKey set, D-pad left and right go to the controller while it may show. */
	public boolean handleKey = false;
	public boolean usePadding = false;
	public boolean useTS = false;
	/** true: the system player; false: the SDK's own player, which here plays through it too. */
	public boolean traditionalMode = true;

	private final List<String> _files = new ArrayList<String>();
	private SurfaceHolder _display;
	private MediaPlayer _mp;
	private boolean _prepared, _paused, _controllerShown;
	private View _loadingView, _pausingView;
	private IController _controller;
	private Interfaces.OnCompletionListener _onCompletion;
	private Interfaces.OnErrorListener _onError;

	private final Runnable _report = new Runnable() {
		public void run() {
			if (_mp == null || !_prepared)
				return;
			if (_controller != null)
				_controller.updatePosition(_mp.getCurrentPosition(), _mp.getDuration());
			postDelayed(this, 500);
		}
	};

	public P2PSPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceView surface = new SurfaceView(context);
		addView(surface, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				_display = holder;
				if (_mp != null)
					_mp.setDisplay(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				_display = null;
				if (_mp != null)
					_mp.setDisplay(null);
			}
		});
	}

	public void enableDebugKey(boolean enable) {
	}

	public void enableStatusText(boolean enable) {
	}

	/** Shown while a file prepares; x and y move it from the centre. */
	public void setLoadingView(View v, int x, int y) {
		_loadingView = v;
		_addOverlay(v, x, y);
	}

	/** Shown while paused; x and y move it from the centre. */
	public void setPausingView(View v, int x, int y) {
		_pausingView = v;
		_addOverlay(v, x, y);
	}

	private void _addOverlay(View v, int x, int y) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		lp.leftMargin = x;
		lp.topMargin = y;
		addView(v, lp);
		v.setVisibility(View.GONE);
	}

	/** Adds the controller at the bottom, bottomMargin above it, and attaches it to this player. */
	public void setControllerView(View controller, int width, int height, int bottomMargin, boolean center) {
		LayoutParams lp = new LayoutParams(width, height, Gravity.BOTTOM | (center ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));
		lp.bottomMargin = bottomMargin;
		addView(controller, lp);
		_controller = (IController) controller;
		_controller.attachPlayer(this);
	}

	public void showController(boolean show) {
		_controllerShown = show;
		if (_controller == null)
			return;
		if (show)
			_controller.showController();
		else
			_controller.hideController();
	}

	private boolean _passKey(int keyCode) {
		return handleKey && _controllerShown && (_controller != null)
				&& ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT) || (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!_passKey(keyCode))
			return super.onKeyDown(keyCode, event);
		((View) _controller).onKeyDown(keyCode, event);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!_passKey(keyCode))
			return super.onKeyUp(keyCode, event);
		((View) _controller).onKeyUp(keyCode, event);
		return true;
	}

	public void addFile(String url, String streamer, String params, int a, int b, int c, int d) {
		_files.add(url);
	}

	public int fileCount() {
		return _files.size();
	}

	public void clear() {
		_files.clear();
	}

	/** Goes on after a pause, or opens the first file when nothing is open. */
	public void resume() {
		if (_mp == null) {
			if (!_files.isEmpty())
				_open(_files.get(0));
			return;
		}
		if (!_paused)
			return;
		_paused = false;
		_pausingView.setVisibility(View.GONE);
		if (_prepared)
			_mp.start();
		_statusChanged();
	}

	public void pause() {
		if ((_mp == null) || _paused)
			return;
		_paused = true;
		if (_prepared)
			_mp.pause();
		_pausingView.setVisibility(View.VISIBLE);
		_statusChanged();
	}

	public boolean pausing() {
		return (_mp != null) && _paused;
	}

	public boolean playing() {
		return (_mp != null) && _prepared && _mp.isPlaying();
	}

	public void stop() {
		removeCallbacks(_report);
		if (_mp != null) {
			_mp.release();
			_mp = null;
		}
		_prepared = _paused = false;
		_loadingView.setVisibility(View.GONE);
		_pausingView.setVisibility(View.GONE);
		_statusChanged();
	}

	public void release() {
		stop();
		clear();
		if (_controller != null)
			_controller.detachPlayer();
	}

	public void seek(int ms) {
		if ((_mp != null) && _prepared)
			_mp.seekTo(ms);
	}

	public int duration() {
		return ((_mp != null) && _prepared) ? _mp.getDuration() : 0;
	}

	public boolean hasTimeShiftMode() {
		return false;
	}

	public boolean isExpensiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return (cm != null) && cm.isActiveNetworkMetered();
	}

	public void setOnCompletionListener(Interfaces.OnCompletionListener listener) {
		_onCompletion = listener;
	}

	public void setOnPlayError(Interfaces.OnErrorListener listener) {
		_onError = listener;
	}

	/** A television, or a device with the leanback feature. */
	public static boolean isTVBox(Context ctx) {
		int mode = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		return (mode == Configuration.UI_MODE_TYPE_TELEVISION)
				|| ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	private void _statusChanged() {
		if (_controller != null)
			_controller.statusChanged();
	}

	private void _open(String url) {
		final MediaPlayer mp = new MediaPlayer();
		_mp = mp;
		_prepared = _paused = false;
		if (_controller != null)
			_controller.playSourceChanged();
		_loadingView.setVisibility(View.VISIBLE);
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer p) {
				_prepared = true;
				_loadingView.setVisibility(View.GONE);
				if (!_paused)
					mp.start();
				post(_report);
				_statusChanged();
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer p) {
				removeCallbacks(_report);
				_statusChanged();
				if (_onCompletion != null)
					_onCompletion.onCompletion();
			}
		});
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer p, int what, int extra) {
				_fail(new IOException("what=" + what + ", extra=" + extra), "play error " + what);
				return true;
			}
		});
		try {
			mp.setDataSource(url);
			if (_display != null)
				mp.setDisplay(_display);
			mp.prepareAsync();
		} catch (Exception e) {
			_fail(e, "can't open " + url);
		}
	}

	private void _fail(Exception e, String msg) {
		stop();
		if (_onError != null)
			_onError.onError(e, msg);
	}
}
