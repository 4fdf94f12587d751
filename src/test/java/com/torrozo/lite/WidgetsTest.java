/*
 * Tests the b00li widgets and size helpers on a plain Activity that is built fresh before each
 * test. list() builds a three-row CustomListView inside a FrameLayout, and press() sends one
 * key-down and then drains the main looper. The timed tests advance Robolectric's main-looper
 * clock with idle() and check visibility at the edges of each timeout. The modal-dialog check runs
 * on its own looper thread.
 */
package com.torrozo.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b00li.util.ResolutionCalcUtils;
import b00li.util.Scale;
import b00li.widget.CustomDialog;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the b00li widgets and sizes that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest extends AppTest {
	Activity screen;

	@Before
	public void open() {
		// A new Activity for each test keeps content views and pending callbacks from carrying
		// over between tests.
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	CustomListView list() {
		// The list gets a parent because the auto-hide test checks the parent's visibility, not
		// the list's.
		FrameLayout parent = new FrameLayout(screen);
		CustomListView list = new CustomListView(screen);
		parent.addView(list);
		screen.setContentView(parent);
		// Three items with null data and an empty fillView, so the rows are bare channel_item
		// layouts at positions 0 to 2.
		list.setDataAndView(new CustomListView.IDataList() {
			public int getCount() {
				return 3;
			}

			public Object getItem(int position) {
				return null;
			}

			public void fillView(View itemView, int position, Object item) {
			}
		}, R.layout.channel_item);
		// Draining the looper lets anything the list posted run before keys are pressed.
		idle(0);
		return list;
	}

	boolean press(View v, int code) {
		// Calling onKeyDown directly tests only the list's own key handling, with no dispatch
		// through the window.
		boolean handled = v.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		idle(0);
		return handled;
	}

	@Test
	public void listWrapsAroundAtBothEndsWhenLooping() {
		CustomListView list = list();
		list.setLoop(true);
		list.setSelection(0);
		// With looping on, up from position 0 wraps to the last position, 2, and down from 2 wraps
		// back to 0.
		press(list, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(2, list.getSelectedItemPosition());
		press(list, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, list.getSelectedItemPosition());
	}

	@Test
	public void listHidesItsParentWhenIdleAndKeysPutItOff() {
		CustomListView list = list();
		list.setHideParent(true);
		list.setAutoHide(1000);
		idle(900);
		// The key press at 900 ms restarts the 1000 ms timer. After 900 ms more the parent is
		// still visible; 100 ms later, 1000 ms after the key, the parent is INVISIBLE, not GONE.
		press(list, KeyEvent.KEYCODE_DPAD_DOWN);
		idle(900);
		assertEquals(View.VISIBLE, ((View) list.getParent()).getVisibility());
		idle(100);
		assertEquals(View.INVISIBLE, ((View) list.getParent()).getVisibility());
	}

	@Test
	public void dialogShowsHidesAndModalShowReturnsOnceHidden() throws Exception {
		CustomDialog dialog = new CustomDialog(screen, R.layout.exit_dialog, false);
		dialog.show();
		// Both the widget's own flag and the platform dialog that Robolectric recorded are
		// checked.
		assertTrue(dialog.isShowing() && ShadowDialog.getLatestDialog().isShowing());
		dialog.hide();
		assertFalse(dialog.isShowing() || ShadowDialog.getLatestDialog().isShowing());
		dialog.show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Robolectric's main looper can't run the nested loop of showModal; a looper thread can.
		final boolean[] modal = new boolean[2];
		Thread t = new Thread(() -> {
			Looper.prepare();
			CustomDialog m = new CustomDialog(screen, R.layout.exit_dialog, false);
			// The posted hide runs only once showModal's nested loop handles messages. The test
			// expects showModal to return true and the dialog to be hidden afterwards.
			new Handler().post(m::hide);
			modal[0] = m.showModal();
			modal[1] = m.isShowing();
		});
		t.start();
		// The 10 s cap means a hung modal loop leaves modal[0] false and fails the assertion
		// instead of hanging the test.
		t.join(10000);
		assertTrue(modal[0]);
		assertFalse(modal[1]);
	}

	@Test
	public void marqueeHidesAfterItsPassesAndComesBackAfterTenMinutesUnlessCleared() {
		RelativeLayout parent = new RelativeLayout(screen);
		MarqueenMessge m = new MarqueenMessge(screen, null);
		parent.addView(m, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A 200 by 50 content area is narrower than the message, which has to pass across it.
		screen.setContentView(parent, new ViewGroup.LayoutParams(200, 50));
		idle(100);
		m.setMessage("Hello there");
		int seconds = 0;
		// Counts whole seconds until the marquee hides, capped at 60; it must have run more than 5
		// s first.
		for (; (m.getVisibility() == View.VISIBLE) && (seconds < 60); seconds++)
			idle(1000);
		assertTrue(seconds > 5);
		assertEquals(View.GONE, m.getVisibility());
		// The marquee is still GONE 598 s after hiding and visible again by 601 s, so it returns
		// about ten minutes after it hid.
		idle(598000);
		assertEquals(View.GONE, m.getVisibility());
		idle(3000);
		assertEquals(View.VISIBLE, m.getVisibility());
		for (seconds = 0; (m.getVisibility() == View.VISIBLE) && (seconds < 60); seconds++)
			idle(1000);
		// Clearing the message during its second pass means that after 601 s it is INVISIBLE
		// rather than shown again.
		m.setMessage("");
		idle(601000);
		assertEquals(View.INVISIBLE, m.getVisibility());
	}

	@Test
	public void resolutionScalesWidthsByLongSideAndHeightsByShortSide() {
		ResolutionCalcUtils r = new ResolutionCalcUtils(1920, 1080, 1.5f, 240);
		// 1920x1080 against a 720p design: width 640 times 1920/1280 gives 960, and height 360
		// times 1080/720 gives 540.
		assertEquals(960, r.getWidth(640, ResolutionCalcUtils.DisplayEnum.HD720P));
		assertEquals(540, r.getHeight(360, ResolutionCalcUtils.DisplayEnum.HD720P));
		r = new ResolutionCalcUtils(1280, 720, 1, 160);
		// 1280x720 against a 1080p design: 960 times 1280/1920 gives 640, and 540 times 720/1080
		// gives 360.
		assertEquals(640, r.getWidth(960, ResolutionCalcUtils.DisplayEnum.HD1080P));
		assertEquals(360, r.getHeight(540, ResolutionCalcUtils.DisplayEnum.HD1080P));
	}

	@Test
	public void scaleToFitScalesPaddingSizesMarginsAndTextOfTheWholeTree() {
		LinearLayout root = new LinearLayout(screen);
		root.setPadding(20, 1, 20, 40);
		TextView child = new TextView(screen);
		child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 10;
		lp.topMargin = 1;
		root.addView(child, lp);
		// Expected results: left padding, width, left margin and text grow by 1.5 (20 to 30, 100
		// to 150, 10 to 15, 20 to 30). Bottom padding 40 ends at 30, 1 px values stay 1, and
		// MATCH_PARENT is left as it is.
		Scale.scaleToFit(1920, 1280, 1, 0.5f, root, true, true, true);
		assertEquals(30, root.getPaddingLeft());
		assertEquals(1, root.getPaddingTop());
		assertEquals(30, root.getPaddingBottom());
		assertEquals(150, lp.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lp.height);
		assertEquals(15, lp.leftMargin);
		assertEquals(1, lp.topMargin);
		assertEquals(30, child.getTextSize(), 0.01);
	}
}
