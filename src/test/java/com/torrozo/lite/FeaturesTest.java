/*
 * Runs the whole app under Robolectric, one test for each feature, each starting with
 * AppTest.launch and then using keys, clicks, calls that the page would make on the activity, and
 * the main looper's clock. Assertions read views, toasts, dialogs, started intents, shared
 * preferences and the JavaScript evaluated in the WebView, through the shadows that AppTest
 * installs. Some tests add their own pieces: a local HTTP server for the update check, a security
 * manager that turns System.exit into an exception, a shadow that empties the licence server list,
 * and a recording uncaught-exception handler.
 */
package com.torrozo.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import b00li.bug.BugReport;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;

import com.sun.net.httpserver.HttpServer;
import com.syviren.lite.BoraLiteTVActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** One test a feature, each from its start, as the app joins itself. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesTest extends AppTest {
	/**
	 * Before playing, tests pass FILM through media(), which registers it with ShadowMediaPlayer
	 * and gives it a duration, so nothing is fetched from the host.
	 */
	static final String FILM = "http://127.0.0.1/film.mp4";

	/** The page in window mode; Robolectric's WebView has no size, which a device's renderer gives it. */
	private void windowMode(int width, int height) {
		// Setting mRight and mBottom directly gives the WebView a width and height without a
		// layout pass, so switchFull(false) has a size to lay the window out in.
		ReflectionHelpers.setField(view(R.id.webView), "mRight", width);
		ReflectionHelpers.setField(view(R.id.webView), "mBottom", height);
		activity.switchFull(false);
		idle(0);
	}

	@Test
	public void start_countsDownThenShowsContentAndLoadsPage() throws Exception {
		launch();
		String prefix = activity.getString(R.string.preloading_prefix_text);
		// The label reads 4S at 1 s and 3S at 2 s, so it counts down once a second; by 5 s the
		// loading view is gone, the content is opaque and the bundled main.html is loaded.
		idle(1000);
		assertEquals(prefix + "4S", text(R.id.tvLoadingProgress));
		idle(1000);
		assertEquals(prefix + "3S", text(R.id.tvLoadingProgress));
		assertEquals(0f, view(R.id.contentView).getAlpha(), 0);
		idle(3000);
		assertEquals(View.GONE, view(R.id.rvLoadingView).getVisibility());
		assertEquals(1f, view(R.id.contentView).getAlpha(), 0);
		assertEquals("file:///android_asset/main.html", shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void licence_refusalShowsActivationDialogAndKeepsItForRefusedNumber() throws Exception {
		launch();
		// With the default licence servers, the refusal toast and the activation dialog, with
		// et_no and btn_ok, are expected within 100 ms of launch.
		idle(100);
		String notFound = activity.getString(R.string.auth_activate_statu_notfound);
		assertEquals(notFound, toast());
		// Clearing the toasts lets toast() see only the answer to the number typed next.
		ShadowToast.reset();
		this.<EditText>dialogView(R.id.et_no).setText("12345");
		dialogView(R.id.btn_ok).performClick();
		idle(1500);
		assertEquals(notFound, toast());
		assertNotNull(dialog(R.id.btn_ok));
		// The refused number stays saved under uid in UserLicense, and the dialog stays open for
		// another try.
		assertEquals("12345", activity.getSharedPreferences("UserLicense", 0).getString("uid", null));
	}

	@Test
	public void handshake_pushesStatusAndShowsMainUi() throws Exception {
		launch();
		Page page = Shadow.extract(view(R.id.webView));
		// A scale above 1 makes resetZoom call zoomOut. The Page shadow refuses every call, and
		// only one call is counted, so the app gives up after the first refusal instead of
		// looping.
		page.scale = 1.5f;
		activity.resetZoom();
		idle(0);
		assertEquals(1, page.zoomOuts);
		activity.webUIOK();
		idle(1000);
		// After the handshake, the last script clears the user-info flag, stops video and asks for
		// user info; only two commands are sent in all.
		assertEquals("PlayerCtx.uinfo_ok=false; stopVideo();updateUserInfo();", js());
		assertEquals(2, sent().size());
		// The page fades in: alpha is 0.01 one second after the handshake and 1 a second later.
		assertEquals(0.01f, view(R.id.webView).getAlpha(), 0.001);
		idle(1000);
		assertEquals(1f, view(R.id.webView).getAlpha(), 0);
	}

	@Test
	public void play_liveChannelPlaysAndShowsNumberAndNameForThreeSeconds() throws Exception {
		launch();
		// The third argument true plays as a live channel, which puts the player in
		// traditionalMode; the number and name show and the name hides 3 s later.
		activity.playVideo(media("http://127.0.0.1/news.ts", 60000), "rtmfp://127.0.0.1", true, "News", "7");
		idle(100);
		assertTrue(player.playing());
		assertTrue(player.traditionalMode);
		assertEquals("7", text(R.id.channelNo));
		assertEquals("News", text(R.id.channelName));
		assertEquals(View.VISIBLE, view(R.id.channelName).getVisibility());
		idle(3000);
		assertEquals(View.INVISIBLE, view(R.id.channelName).getVisibility());
	}

	@Test
	public void full_switchesBetweenScreenAndScaledWindow() throws Exception {
		launch();
		// In a 1920×1080 window the player is placed at 807×449 at (579, 122) with the page
		// showing; a click on the player makes it fill its parent and hides the page.
		windowMode(1920, 1080);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) player.getLayoutParams();
		assertEquals(807, lp.width);
		assertEquals(449, lp.height);
		assertEquals(579, lp.x);
		assertEquals(122, lp.y);
		assertEquals(View.VISIBLE, view(R.id.webView).getVisibility());
		player.performClick();
		idle(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
		assertEquals(View.INVISIBLE, view(R.id.webView).getVisibility());
	}

	@Test
	public void channelList_showsRowsWithCheckedOneAndPlaysClickedRow() throws Exception {
		launch();
		// Three channels are sent; after playing B, row 1 shows "2" and "B" on the 0xFFCE0000
		// background.
		activity.sendChannelList(true, 1, new String[] { "1", "2", "3" }, new String[] { "A", "B", "C" });
		activity.playVideo(media(FILM, 60000), "", true, "B", "2");
		idle(10000);
		View wrapper = view(R.id.channelListWrapper);
		assertEquals(View.INVISIBLE, wrapper.getVisibility());
		// The wrapper is invisible after 10 s of playback, and MENU makes it visible again.
		key(KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, wrapper.getVisibility());
		idle(100);
		CustomListView list = view(R.id.channelList);
		ViewGroup row = (ViewGroup) list.getChildAt(1);
		assertEquals("2", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("B", ((TextView) row.getChildAt(1)).getText().toString());
		assertEquals(0xFFCE0000, ((ColorDrawable) row.getBackground()).getColor());
		// Clicking row 2 asks the page to play that index, and the list hides again within 5 s.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("playByIndex(true,2, true)", js());
		idle(5000);
		assertEquals(View.INVISIBLE, wrapper.getVisibility());
	}

	@Test
	public void digits_playTypedNumberAfterTwoSecondsOrThreeDigits() throws Exception {
		launch();
		// Typed digits gather in channelNo; nothing is sent for 1.9 s, and at 2 s the page is
		// asked for index 11, one below the typed 12.
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		assertEquals("12", text(R.id.channelNo));
		idle(1900);
		assertNull(js());
		idle(100);
		assertEquals("playByIndex(true, 11);", js());
		// A third digit plays at once without the 2 s wait: 105 becomes index 104.
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_0);
		key(KeyEvent.KEYCODE_5);
		assertEquals("playByIndex(true, 104);", js());
	}

	@Test
	public void zapping_upAndDownAskPageForNextAndPreviousChannel() throws Exception {
		launch();
		activity.playVideo(media(FILM, 60000), "", true, "A", "1");
		idle(10000);
		// In full-screen playback, up asks the page for the next channel and down for the previous
		// one.
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("nextChannel()", js());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("preChannel()", js());
	}

	@Test
	public void keys_goToPageAsJavaScriptKeyCodesOutsideFullScreen() throws Exception {
		launch();
		// Outside full screen, each remote key goes to the page as a browser key code: left 37, up
		// 38, right 39, down 40, centre 13 (Enter), back 27 (Escape).
		windowMode(1280, 720);
		int[][] keys = { { KeyEvent.KEYCODE_DPAD_LEFT, 37 }, { KeyEvent.KEYCODE_DPAD_UP, 38 },
				{ KeyEvent.KEYCODE_DPAD_RIGHT, 39 }, { KeyEvent.KEYCODE_DPAD_DOWN, 40 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, 13 }, { KeyEvent.KEYCODE_BACK, 27 } };
		for (int[] k : keys) {
			key(k[0]);
			assertEquals("window.VMSUI.KN({'keyCode':" + k[1] + "})", js());
		}
	}

	@Test
	public void seekBar_rightKeyMovesBarAndReleaseSeeksThePlayer() throws Exception {
		launch();
		windowMode(1280, 720);
		// A film that is not live, 600000 ms long, shown full screen after window mode, so the
		// seek bar handles the keys.
		activity.playVideo(media(FILM, 600000), "", false, "Film", "1");
		activity.switchFull(true);
		idle(2000);
		ProgressBar bar = view(R.id.progress);
		int before = bar.getProgress();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(before + 15000, bar.getProgress());
		// The label follows the bar as minutes and seconds; for example, 17000 ms shows 00:17.
		assertEquals(String.format("%02d:%02d", (before + 15000) / 60000, (before + 15000) / 1000 % 60), text(R.id.currentTime));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		idle(1000);
		// After release and 1 s more of playback, the bar lies between the target and one second
		// past it.
		assertTrue(bar.getProgress() >= before + 15000 && bar.getProgress() <= before + 16000);
		assertEquals("09:59", text(R.id.endTime));
	}

	/**
	 * Waiting 5 s lets the loading countdown end before the user button is clicked.
	 */
	private void openUserCentre() throws Exception {
		launch();
		idle(5000);
		view(R.id.iv_user_button).performClick();
		idle(0);
	}

	@Test
	public void userCentre_showsIdDatesHardwareIdAndVersion() throws Exception {
		openUserCentre();
		// With no granted licence, both dates show 1970-01-01; the hardware id must be 16
		// lowercase hex digits and the version 1.3.
		assertEquals("1970-01-01", dialogText(R.id.tv_activate_value));
		assertEquals("1970-01-01", dialogText(R.id.tv_expire_value));
		assertTrue(dialogText(R.id.tv_mac_value).matches("[0-9a-f]{16}"));
		assertEquals("1.3", dialogText(R.id.tv_version_value));
	}

	@Test
	public void renew_sendsTheCodeAndToastsTheRefusal() throws Exception {
		openUserCentre();
		// The first renew click only opens the code entry, so the play-mode button is no longer in
		// any showing dialog; the second click sends 777.
		dialogView(R.id.btn_renew).performClick();
		assertNull(dialog(R.id.btn_play_switch));
		this.<EditText>dialogView(R.id.et_no).setText("777");
		ShadowToast.reset();
		dialogView(R.id.btn_renew).performClick();
		idle(1500);
		assertEquals(activity.getString(R.string.auth_activate_statu_notfound), toast());
		assertEquals("777", activity.getSharedPreferences("UserLicense", 0).getString("uid", null));
	}

	@Test
	public void playMode_focusStoresChoiceUsedByNextPlayAndShownAgain() throws Exception {
		openUserCentre();
		dialogView(R.id.btn_play_switch).performClick();
		idle(0);
		// The system player is the default. Focusing the 800li radio, without a click, already
		// stores false under PREFERENCE_PLAYER_KEY.
		assertTrue(this.<RadioButton>dialogView(R.id.radio_sys).isChecked());
		dialogView(R.id.radio_800li).requestFocus();
		assertFalse(activity.getSharedPreferences("torrozo_lite", 0).getBoolean(BoraLiteTVActivity.PREFERENCE_PLAYER_KEY, true));
		// The next playVideo reads the stored choice, so the player leaves traditionalMode.
		activity.playVideo(media(FILM, 60000), "", false, "Film", "1");
		idle(0);
		assertFalse(player.traditionalMode);
		dialog(R.id.radio_800li).onBackPressed();
		app.pause().stop().destroy();
		// After the activity is destroyed and launched again, the dialog checks the stored choice.
		openUserCentre();
		dialogView(R.id.btn_play_switch).performClick();
		idle(0);
		assertTrue(this.<RadioButton>dialogView(R.id.radio_800li).isChecked());
		assertFalse(this.<RadioButton>dialogView(R.id.radio_sys).isChecked());
	}

	@Test
	public void exit_backShowsDaysLeftAndExitStopsPlayerAndEndsApp() throws Exception {
		launch();
		activity.playVideo(media(FILM, 60000), "", false, "Film", "1");
		idle(100);
		// Back during playback opens the exit dialog with 000 days left; cancel closes it.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("000", dialogText(R.id.tv_left_day));
		dialogView(R.id.btn_cancel).performClick();
		assertNull(dialog(R.id.tv_left_day));
		key(KeyEvent.KEYCODE_BACK);
		SecurityManager before = System.getSecurityManager();
		// This manager allows every permission but exit, which throws with its status, so
		// System.exit(0) lands in the catch instead of ending the test JVM; finally puts the old
		// manager back.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialogView(R.id.btn_exit).performClick();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Exit must stop the player, finish the activity and kill the app's own process, which
		// ShadowProcess records.
		assertFalse(player.playing());
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** A build that names no licence server. */
	@Implements(Resources.class)
	public static class NoLicenceServers extends Tv {
		@Implementation
		protected String[] getStringArray(int id) {
			// Only the licence server list comes back empty; every other array is read from the
			// real resources through the direct call.
			return (id == R.array.user_license_servers) ? new String[0] : reflector(Real.class, real).getStringArray(id);
		}
	}

	@Test
	@Config(shadows = NoLicenceServers.class)
	public void exit_backWithoutLicenceServersKeepsTheAppRunning() throws Exception {
		launch();
		idle(100);
		// With no licence servers, back must not end the app.
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void marquee_showsAndReplacesMessageAndLicenceReadHidesItTillTheNextOne() throws Exception {
		launch();
		// A new message replaces the old one at once; the marquee stays visible for 14 s after the
		// latest message, is invisible at 15 s, and shows again for the next one.
		activity.setMarqueenMessge("Welcome");
		MarqueenMessge m = view(R.id.mm_vod_message);
		assertEquals(View.VISIBLE, m.getVisibility());
		activity.setMarqueenMessge("News at nine");
		assertEquals("News at nine", m.getText().toString());
		idle(14000);
		assertEquals(View.VISIBLE, m.getVisibility());
		idle(1000);
		assertEquals(View.INVISIBLE, m.getVisibility());
		activity.setMarqueenMessge("Back at ten");
		assertEquals(View.VISIBLE, m.getVisibility());
	}

	@Test
	public void idleStop_noticeShowsAndNextKeyTellsPage() throws Exception {
		launch();
		activity.showStopVideoUI(true);
		idle(0);
		assertEquals(View.VISIBLE, view(R.id.stopVodeoInfo).getVisibility());
		// While the stop notice shows, the next key is not handled as a move: the page is told to
		// refresh its key time and hide the notice.
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("VMSUI.KN.updateKeyTime();showStopVideoUI(false);", js());
		activity.showStopVideoUI(false);
		idle(0);
		assertEquals(View.INVISIBLE, view(R.id.stopVodeoInfo).getVisibility());
	}

	@Test
	public void settings_keyAndPageOpenSystemSettings() throws Exception {
		launch();
		// The SETTINGS key is consumed and starts the system settings; the page's showSettings
		// starts the same action.
		assertTrue(key(KeyEvent.KEYCODE_SETTINGS));
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.showSettings();
		idle(0);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void update_newerVersionToastsAndOpensInstallerOnDownload() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.app_update_url);
		HttpServer server = serve(new java.net.URL(url).getPort(), Paths.get("stubs/www"));
		try {
			launch();
			await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
			assertTrue(toasts().contains(activity.getString(R.string.app_update_msg)));
			Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The downloaded file must match the served package byte for byte.
			assertTrue(java.util.Arrays.equals(Files.readAllBytes(Paths.get("stubs/www/torrozo-lite-1.4.apk")),
					Files.readAllBytes(Paths.get(install.getData().getPath()))));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void playErrorAndEnd_toastWithBackgroundAndTellPageOfTheEnd() throws Exception {
		launch();
		// missing.mp4 is never registered with media(), so opening it fails: an error toast and
		// the player_bg background.
		activity.playVideo("http://127.0.0.1/missing.mp4", "", false, "X", "1");
		idle(0);
		assertEquals(activity.getString(R.string.play_error_msg), toast());
		assertEquals(R.drawable.player_bg, resId(player));
		activity.playVideo(media(FILM, 2000), "", false, "Film", "1");
		// A 2 s film, after 2.5 s, tells the page that playback ended.
		idle(2500);
		assertEquals("videoPlayEnd()", js());
	}

	@Test
	public void pageDialogs_alertAndConfirmAnswerThePage() throws Exception {
		launch();
		WebView web = view(R.id.webView);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// Each JsResult gets an empty receiver; OK on the alert confirms it, and the negative
		// button on the confirm cancels it.
		JsResult alert = new JsResult(r -> { });
		chrome.onJsAlert(web, "file:///android_asset/main.html", "Saved", alert);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Saved", shadowOf(shown).getMessage().toString());
		shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(alert.getResult());
		JsResult confirm = new JsResult(r -> { });
		chrome.onJsConfirm(web, "file:///android_asset/main.html", "Delete?", confirm);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void pageRequests_toastErrorBackgroundActivationDialogStopAndExit() throws Exception {
		launch();
		idle(100);
		activity.showInformation("No channels");
		idle(0);
		assertEquals("No channels", toast());
		// The error background is expected within 500 ms.
		activity.setLoadErrorBackground();
		idle(500);
		assertEquals(R.drawable.player_bg, resId(player));
		// Text typed into the activation field before showReletDlg must be cleared when the dialog
		// shows again; back then closes it.
		this.<EditText>dialogView(R.id.et_no).setText("55");
		activity.showReletDlg();
		idle(0);
		assertEquals("", dialogText(R.id.et_no));
		dialog(R.id.et_no).onBackPressed();
		assertNull(dialog(R.id.et_no));
		assertFalse(activity.isMobileDevice());
		activity.playVideo(media(FILM, 60000), "", false, "Film", "1");
		idle(100);
		// The page's stopVideo stops the player, and its exitApp finishes the activity.
		activity.stopVideo();
		idle(0);
		assertFalse(player.playing());
		activity.exitApp();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void home_pageToldHomeModeAndLeavingStartsAppAgain() throws Exception {
		launch();
		activity.webUIOK();
		idle(0);
		// The first command after the handshake tells the page that it runs in home mode, and
		// pausing starts the activity again.
		assertEquals("PlayerCtx.homeMode=true", sent().get(0));
		app.pause();
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(BoraLiteTVActivity.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void lifecycle_pausesAndResumesPlayerAndPageThenReleasesAll() throws Exception {
		launch();
		activity.webUIOK();
		activity.playVideo(media(FILM, 60000), "", false, "Film", "1");
		idle(1000);
		// Pause pauses both the player and the page's channel control, and resume resumes both;
		// destroy leaves the player with no files and not playing.
		app.pause();
		assertTrue(player.pausing());
		assertEquals("PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;", js());
		app.resume();
		idle(0);
		assertTrue(player.playing());
		assertEquals("PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;", js());
		app.pause().stop().destroy();
		assertEquals(0, player.fileCount());
		assertFalse(player.playing());
	}

	@Test
	public void crashReport_writtenWithVersionThenHandedOn() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// The recording handler is set first, so BugReport, installed during launch, keeps it as
		// the previous handler and hands the crash on to it; finally restores the handler that was
		// there before.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		try {
			launch();
			RuntimeException crash = new RuntimeException("boom");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			String report = new String(Files.readAllBytes(new File(activity.getFilesDir(), BugReport.REPORT_FILE).toPath()));
			// The report is expected to carry the installed version name 1.3 and code 3, plus the
			// exception's first line.
			assertTrue(report.contains("version: 1.3 (3)"));
			assertTrue(report.contains("java.lang.RuntimeException: boom"));
			assertEquals(crash, handedOn.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
