/*
 * Scrolls a one-line message to the left inside a RelativeLayout by shifting its left margin one
 * pixel per tick. After a set number of passes it hides the message and shows it again after a
 * delay. run posts itself every circleSpeed ms, and at the end of each pass restarts the text from
 * the parent's right edge. When the passes are used up it hides the view, and a Handler message
 * later makes it visible and restarts it. setMessage starts scrolling for the first message and
 * otherwise only swaps the text.
 */
package b00li.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MarqueenMessge extends TextView implements Runnable {

	private static final String TAG = "MarqueenMessge";

	private RelativeLayout parent;

	private int textWidth;// 词语的长度
	private int currentScrollPos;// 右对齐开始，x坐标的位置
	private int circleSpeed;// 多少时间走一个像素
	private int circleTimes = 2;// 播放次数
	private int hasCircled = 0;// 已经播放的次数
	private int _intervalTime = 600000;// 10分钟后显示下一次
	private Handler handler;
	private boolean isMeasured;
	private boolean stopped;// 是否结束
	private boolean _msgQueue;

	public static final int NEXT_SHOW_MESSAGE_BOX_MSG = 1001;

	public MarqueenMessge(Context context, AttributeSet attrs) {
		super(context, attrs);
		circleSpeed = 10;
		textWidth = 0;
		isMeasured = false;
		stopped = false;
		currentScrollPos = 0;
		_msgQueue = false;
		removeCallbacks(this);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				handMessage(msg);
			}
		};
		setEllipsize(null);
		// When inflated from a layout, the view is not yet in a parent at this point, so parent
		// stays null and run looks it up at the end of the first pass.
		ViewGroup p = (ViewGroup) getParent();
		if (p == null || p instanceof RelativeLayout)
			parent = (RelativeLayout) p;
		else
			Log.e(TAG, "MarqueenMessage must contain in RelativeLayout");
	}

	private void handMessage(Message message) {
		switch (message.what) {
		case NEXT_SHOW_MESSAGE_BOX_MSG:
			setVisibility(View.VISIBLE);
			startScrollShow();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The width is measured on the first draw after each visibility change, since
		// setVisibility clears isMeasured.
		if (!isMeasured) {
			measureTextWidth();
			isMeasured = true;
		}
	}

	/**
	 * 重写 此方法
	 * 
	 */
	public void setVisibility(int v) {
		// Any visibility change restarts the pass count. run() hides through super so that stopped
		// stays set.
		stopped = false;
		isMeasured = false;
		hasCircled = 0;
		super.setVisibility(v);
	}

	@Override
	public void run() {
		// The cast needs RelativeLayout.LayoutParams, so the view must sit in a RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		currentScrollPos++;
		lp.leftMargin = -currentScrollPos;
		setLayoutParams(lp);

		// With 300 px of text and a 1080 px parent, the text is gone after 300 ticks and restarts
		// at margin 1080, at the right edge. hasCircled counts up after the check, so circleTimes
		// 2 stops at the third time this is reached.
		if (currentScrollPos >= textWidth) {
			if (parent == null) {
				parent = (RelativeLayout) getParent();
			}
			if (parent != null) {
				currentScrollPos = -parent.getWidth();
			} else {
				currentScrollPos = 0;
			}
			if (circleTimes != 0 && hasCircled >= circleTimes) {
				super.setVisibility(View.GONE);
				stopped = true;// 停止
				stopScroll();
				handler.sendEmptyMessageDelayed(NEXT_SHOW_MESSAGE_BOX_MSG, _intervalTime);
			}
			hasCircled++;
		}

		if (!stopped) {
			postDelayed(this, circleSpeed);
		}
	}

	/**
	 * 得到词语的长度
	 */
	private void measureTextWidth() {
		int width;
		Paint paint = this.getPaint();
		String str = this.getText().toString();
		if (str == null) {
			width = 0;
		}
		width = (int) paint.measureText(str);
		textWidth = width;
	}

	public void setMessage(String content) {
		// A null or empty message stops the scroll and hides the view, and the next message starts
		// it again. Otherwise later messages only replace the text and width.
		if (content == null || "".equals(content)) {// 无消息显示
			stopScroll();
			setVisibility(View.INVISIBLE);
			_msgQueue = false;
		} else {
			if (_msgQueue) {// 有消息显示，是否排队
				if (!content.equals(getText())) {// 新消息不同于旧消息
					setText(content);
					measureTextWidth();
				}
			} else {
				setText(content);
				measureTextWidth();
				startScrollShow();
				_msgQueue = true;
			}
		}
	}

	/**
	 * 几次滚动完成 0:无限循环
	 * 
	 * @param times
	 */
	public void setCircleTimes(int times) {
		circleTimes = times;
	}

	/**
	 * 设置每移动一个像素的时间，单位是毫秒
	 * 
	 * @param speed
	 */
	public void setSpeed(int speed) {
		circleSpeed = speed;
	}

	/**
	 * 开始、直接显示
	 */
	public void startScrollShow() {
		if (getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
		// Removing first keeps a single chain of ticks, because two chains would double the speed.
		removeCallbacks(this);
		post(this);
	}

	/**
	 * 停止水平滚动
	 */
	private void stopScroll() {
		// Drops pending ticks and any scheduled reshow.
		removeCallbacks(this);
		handler.removeCallbacks(this);
		handler.removeMessages(NEXT_SHOW_MESSAGE_BOX_MSG);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopScroll();
	}

}
