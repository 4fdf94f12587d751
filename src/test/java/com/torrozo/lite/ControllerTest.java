/*
 * Tests the Controller's seek bar against a Player subclass that reports a set duration and
 * records seek targets without playing anything. Before each test, the controller layout is
 * inflated in a plain activity, the player is attached, and position 0 of a one-hour duration is
 * shown. Each test then uses key events, touch events on the progress bar or position reports, and
 * checks the bar, the time labels, the controller's visibility and the recorded seeks.
 */
package com.torrozo.lite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syviren.lite.Controller;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import p2psvideo.P2PSPlayer;

/** The seek bar's rules, on a player of a known duration that records its seeks. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest extends AppTest {
	/**
	 * Overriding duration and seek keeps media out of the tests; seeks keeps every target in call
	 * order, and duration can be changed in the middle of a test.
	 */
	static class Player extends P2PSPlayer {
		final List<Integer> seeks = new ArrayList<Integer>();
		/**
		 * 3600000 ms is one hour, so bar progress and seek targets are read as milliseconds.
		 */
		int duration = 3600000;

		Player(Context context) {
			super(context, null);
		}

		@Override
		public int duration() {
			return duration;
		}

		@Override
		public void seek(int ms) {
			seeks.add(ms);
		}
	}

	Controller controller;
	Player player;
	ProgressBar bar;

	@Before
	public void attach() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		controller = (Controller) LayoutInflater.from(a).inflate(R.layout.controller, null);
		player = new Player(a);
		controller.attachPlayer(player);
		controller.updatePosition(0, player.duration);
		bar = controller.findViewById(R.id.progress);
	}

	void down(int code) {
		controller.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	void up(int code) {
		controller.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void touch(int action, int x) {
		// Touch events use an x along the bar and a y of 5, which lies inside the 20-pixel-high
		// layout that the drag test gives the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
	}

	@Test
	public void stepGrowsWithHeldKeyUpToSixtySeconds() {
		int at = 0;
		// Expected step for each press: four presses of 15 s, five of 30 s, five of 45 s, then 60
		// s. The bar's progress is their running sum; after the fifth press it is 4×15+30 = 90 s.
		for (int step : new int[] { 15, 15, 15, 15, 30, 30, 30, 30, 30, 45, 45, 45, 45, 45, 60, 60 }) {
			down(KeyEvent.KEYCODE_DPAD_RIGHT);
			at += step * 1000;
			assertEquals(at, bar.getProgress());
		}
	}

	@Test
	public void barStaysBetweenZeroAndTheEnd() {
		// Left at 0 must clamp to 0. Right from 10 s on a 20 s film, with a 15 s step, must stop
		// at 19999, one millisecond short of the end.
		down(KeyEvent.KEYCODE_DPAD_LEFT);
		up(KeyEvent.KEYCODE_DPAD_LEFT);
		player.duration = 20000;
		controller.updatePosition(10000, 20000);
		down(KeyEvent.KEYCODE_DPAD_RIGHT);
		up(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(asList(0, 19999), player.seeks);
	}

	@Test
	public void seeksOnceAfterKeysPauseOrOnRelease() {
		for (int i = 0; i < 3; i++)
			down(KeyEvent.KEYCODE_DPAD_RIGHT);
		// The seek waits until the keys have paused for a full second: none at 999 ms, and a
		// single seek to 45000, three 15 s steps, at 1000 ms.
		idle(999);
		assertTrue(player.seeks.isEmpty());
		idle(1);
		assertEquals(asList(45000), player.seeks);
		// A release seeks without waiting for the pause: 45000 + 15000 = 60000.
		down(KeyEvent.KEYCODE_DPAD_RIGHT);
		up(KeyEvent.KEYCODE_DPAD_RIGHT);
		idle(2000);
		assertEquals(asList(45000, 60000), player.seeks);
	}

	@Test
	public void dragSeeksOnReleaseAndCancelledDragSeeksNothing() {
		bar.layout(0, 0, 1000, 20);
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 250);
		// Progress follows the absolute x: 1000 px over 3600000 ms is 3600 ms a pixel, so 250 px
		// gives 900000.
		assertEquals(900000, bar.getProgress());
		touch(MotionEvent.ACTION_CANCEL, 250);
		idle(2000);
		assertTrue(player.seeks.isEmpty());
		touch(MotionEvent.ACTION_DOWN, 100);
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 500);
		idle(2000);
		// The seek uses the x of the release, 500 × 3600 = 1800000, not the last move at 400.
		assertEquals(asList(1800000), player.seeks);
	}

	@Test
	public void keyShowsTheControllerAgainOnceItHasHidden() {
		controller.hideController();
		down(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(View.VISIBLE, controller.getVisibility());
	}

	@Test
	public void labelsKeepCountingMinutesPastAnHour() {
		// 3725000 ms is 62 minutes and 5 seconds; minutes are not folded into an hour field.
		controller.updatePosition(3725000, 4000000);
		assertEquals("62:05", ((TextView) controller.findViewById(R.id.currentTime)).getText().toString());
		assertEquals("66:39", ((TextView) controller.findViewById(R.id.endTime)).getText().toString());
	}

	@Test
	public void reportsCannotMoveBarWhileSeekingAndOneBehindIsTakenAfterSeek() {
		// While a keyed seek is pending, the bar keeps 15000 even when the player reports 50000.
		// After release, the 14000 report is taken, but a later 13000 report leaves the bar at
		// 14000.
		down(KeyEvent.KEYCODE_DPAD_RIGHT);
		controller.updatePosition(50000, player.duration);
		assertEquals(15000, bar.getProgress());
		up(KeyEvent.KEYCODE_DPAD_RIGHT);
		controller.updatePosition(14000, player.duration);
		assertEquals(14000, bar.getProgress());
		controller.updatePosition(13000, player.duration);
		assertEquals(14000, bar.getProgress());
	}
}
