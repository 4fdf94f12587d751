/*
 * Overlays a seek bar with title and time labels on a P2PSPlayer and lets the user scrub with the
 * D-pad arrows or by touch. Arrow presses and drags only move the bar and arm a one-second timer;
 * the real player seek happens when the timer fires, on key release, or on touch-up or tap. While
 * a seek is pending, position reports from the player are ignored so the bar keeps showing the
 * user's target. The player drives the rest through updatePosition, which also hides the overlay
 * five seconds after it was last shown. attachPlayer must run first, because it looks up the child
 * views and creates the handler and listeners.
 */
package com.syviren.lite;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import b00li.widget.MarqueenTextView;

import com.torrozo.lite.R;

import p2psvideo.P2PSPlayer;

public class Controller extends FrameLayout implements P2PSPlayer.IController{
	private P2PSPlayer _player;
	private TextView _title, _currentTime, _endTime;
	private ProgressBar _processBar;

	/**
	 * True while the bar shows a target not yet sent to the player; updatePosition returns early
	 * while it is set.
	 */
	private boolean _preSeeking = false;
	private Handler _handler;
	/**
	 * Count of consecutive arrow events, capped at 15, that makes each step larger the longer a
	 * key is held.
	 */
	private int _continueKey = 0;
	private final int msgSeek = 1;
	/**
	 * When set, the next position report overwrites the bar even if it moves backwards; it is
	 * raised after each seek and on source change.
	 */
	private boolean _justSeeking = true;

	public Controller(Context context) {
		super(context);
	}

	public Controller(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public Controller(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
	}

	public Controller(Context context, AttributeSet attr, int defaultStyle, int defaultRes) {
		super(context, attr, defaultStyle, defaultRes);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the overlay is not allowed, keys pass through without seeking.
		if(!_allowShowController) return super.onKeyDown(keyCode, event);
		_handleFF(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(!_allowShowController) return super.onKeyUp(keyCode, event);

		_handleFF(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Handles arrows on both down and repeat events by moving the bar and rescheduling the seek,
	 * and on release seeks immediately; keys other than the left and right arrows are ignored.
	 */
	private void _handleFF(int keyCode, KeyEvent event){
		if(event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE){
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
				showController();
				_continueKey++;
				if(_continueKey > 15) _continueKey = 15;
				// Step in ms grows with held time: counts 1–4 give 15000, 5–9 give 30000, 10–14
				// give 45000, 15 gives 60000. Left is clamped at 0.
				int value = _processBar.getProgress() - 15000 * ((_continueKey + 5)/5);
				if(value < 0) value = 0;
				_processBar.setProgress(value);
				// Removing the pending message before resending it means the player seeks only
				// after 1 s with no further press.
				_handler.removeMessages(msgSeek);
				updateTimeText();
				_handler.sendEmptyMessageDelayed(msgSeek, 1000);
				_preSeeking = true;
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                _continueKey++;
				if(_continueKey > 15) _continueKey = 15;

                showController();

				int value = _processBar.getProgress() + 15000 * ((_continueKey + 5)/5);

				// Right is clamped at the player's duration.
				if(value > _player.duration())
					value = _player.duration();

				_processBar.setProgress(value);
				updateTimeText();
				_handler.removeMessages(msgSeek);
				_handler.sendEmptyMessageDelayed(msgSeek, 1000);
				_preSeeking = true;
			}
		}else if(event.getAction() == KeyEvent.ACTION_UP){
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				showController();
				_handler.removeMessages(msgSeek);
				_preSeeking = false;
				_continueKey = 0;
				_justSeeking = true;
				// Release commits at once; the pending timer was just removed, so the seek is not
				// repeated.
				_player.seek(_processBar.getProgress());
			}
		}
	}
	
	private int _procBarX = 0;
	/**
	 * Maps a touch x on the bar to a position; begin true seeks now, false only moves the bar and
	 * rearms the 1 s timer.
	 */
	private void movingSeek(int x, boolean begin){
		int w = _processBar.getWidth();
		int delta = 0;
		
		if(x < 0) delta = 0;
		else if(x > w) delta = w;
		else delta = x;

		// The long cast keeps delta × duration from overflowing int: x=100 on a 400 px bar with
		// duration 3,600,000 gives 900,000.
		int value = (int) ((long)delta * _player.duration() / w);
		
		Log.v("BoraLite", "x=" + x + ",w=" + w + ",delta=" + delta + ",pos=" + value);
		
		// Kept strictly below duration, matching the bar's max of duration − 1 set in
		// updatePosition.
		if(value >= _player.duration()) value = _player.duration() - 1;
		if(value >= 0)
			_processBar.setProgress(value);

        _handler.removeMessages(msgSeek);

        showController();
		updateTimeText();

        if(begin) {
            _preSeeking = false;
            _continueKey = 0;
            _justSeeking = true;
            _player.seek(_processBar.getProgress());
        } else {
            _preSeeking = true;
            _handler.sendEmptyMessageDelayed(msgSeek, 1000);
        }
	}

	private void _init() {
		_title = (TextView)findViewById(R.id.channelTitle);
		((MarqueenTextView)_title).setFocusToScroll(false);
		_currentTime = (TextView)findViewById(R.id.currentTime);
		_endTime = (TextView)findViewById(R.id.endTime);
		
		if (_processBar == null){
			_processBar = (ProgressBar)findViewById(R.id.progress);

			_processBar.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_DOWN){
						_procBarX = (int)e.getX();
						// Returning false on press lets the bar's own handling see it, so a tap
						// can still become a click.
						return false;
					}else if (e.getAction() == MotionEvent.ACTION_MOVE) {
						movingSeek((int)e.getX(), false);
					} else if (e.getAction() == MotionEvent.ACTION_UP) {
						if (_preSeeking){
							movingSeek((int)e.getX(), true);
						}else{
							// A tap with no drag leaves _preSeeking false and falls through to
							// onClick, which seeks to the x recorded on press.
							return false;
						}
					}else if (e.getAction() == MotionEvent.ACTION_CANCEL){
						// A cancelled gesture drops the pending seek without moving the player, and
						// the next report puts the bar back at the playing position.
						_handler.removeMessages(msgSeek);
						_preSeeking = false;
						_continueKey = 0;
						_justSeeking = true;
					}

					return true;
				}
			});
			
			_processBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					movingSeek(_procBarX, true);
				}
			});
			
			// Fires the deferred seek from arrow and drag handling and clears the pending state.
			_handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == msgSeek) {
						_preSeeking = false;
						_continueKey = 0;
						_justSeeking = true;
						_player.seek(_processBar.getProgress());
					}
				}
			};
		}
	}

	@Override
	public void attachPlayer(P2PSPlayer p2ps){
		_player = p2ps;
		
		_init();
	}

	@Override
	public void detachPlayer() {
		// Drops any pending seek so it cannot fire after the player is gone.
		_handler.removeMessages(msgSeek);
		_player = null;
	}

	private boolean _allowShowController = true;
	private boolean _show = false;
	private long _showTime = 0;

	/**
	 * Visible only when both allowed and requested; each call restarts the auto-hide clock.
	 * Disallowing hides the view but keeps _show, so allowing again brings it back.
	 */
	public void setAllowShowController(boolean allow){
		_allowShowController = allow;
		if(allow && _show){
			_showTime = System.nanoTime();
			setVisibility(View.VISIBLE);
		}else{
			setVisibility(View.INVISIBLE);
			_showTime = 0;
		}
	}

	@Override
	public void showController() {
		_show = true;
		setAllowShowController(_allowShowController);
	}

	@Override
	public void hideController() {
		_show = false;
		_showTime = 0;
		setVisibility(View.INVISIBLE);
	}

	private static String ToTextN(int ammount, int n){
		String s = Integer.toString(ammount);
		while(s.length() < n) s = "0" + s;
		return s;
	}
	
	/**
	 * Formats milliseconds as minutes and seconds, with minutes not wrapped at the hour: 125,000
	 * gives "02:05" and 3,723,000 gives "62:03".
	 */
	private static String ToMMSS(int millisec){
		int sec = millisec / 1000;
		
		int mm = sec / 60;
		int ss = sec % 60;
		return ToTextN(mm, 2) + ":" + ToTextN(ss, 2);
	}

	private void updateTimeText(){
		int pos = _processBar.getProgress();
		int max = _processBar.getMax();

		_currentTime.setText(ToMMSS(pos));
		_endTime.setText(ToMMSS(max));
	}
	
	@Override
	public void statusChanged() {
	}

	@Override
	public void updatePosition(int position, int duration) {
		if(_preSeeking) return;

		// A zero or negative duration becomes 1, giving a max of 0 instead of a negative one.
		if (duration <= 0) duration = 1;

		_processBar.setMax(duration - 1);
		
		if(_justSeeking) {
			_justSeeking = false;
			_processBar.setProgress(position);
		} else if(_processBar.getProgress() < position) {
			_processBar.setProgress(position);
		}
		
		updateTimeText();

        // Auto-hide is checked only when a position report arrives, five seconds after the overlay
        // was last shown.
        if(_showTime != 0 && _show){
            long now = System.nanoTime();
            long dt = now - _showTime;
            if(dt > 5 * 1000000000L){
                Log.v("BoraLite", "Hide controller: dt=" + dt);
                hideController();
            }
        }
	}

	public void setTitle(String title) {
		_title.setText(title);
	}
	
	@Override
	public void playSourceChanged() {
		_justSeeking = true;
		_processBar.setProgress(0);
		_processBar.setMax(1);
	}
}
