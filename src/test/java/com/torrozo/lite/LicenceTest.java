/*
 * Tests the licence client through the request URL it builds, the refusals the activity shows and
 * the days-left figures of the dialogs. The request helper reads, by reflection, the URL that
 * UserLicense handed to its activation client. The exit-dialog test subclasses UserLicense so that
 * server time is fixed at now and expiry comes from a one-element array that the test changes
 * after the dialog exists.
 */
package com.torrozo.lite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import b00li.license.UserLicense;

import com.syviren.lite.BoraLiteDialog;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The licence's rules: what it asks the licence server, how often it answers, the days left. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest extends AppTest {
	/**
	 * Both URLs already carry a query, so the expected request appends the same parameters to each
	 * with "&" and joins the two with "|".
	 */
	static final String[] SERVERS = { "http://127.0.0.1/a?k=1", "http://127.0.0.1/b?k=2" };

	static String request(UserLicense licence) {
		// Private fields are read by name, so renaming either one makes this throw rather than
		// fail an assertion.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(licence, "_activater"), "_url");
	}

	@Test
	public void requestCarriesServersHardwareVersionIdCidAndAppName() {
		Start.sign();
		Context ctx = RuntimeEnvironment.getApplication();
		// The stored uid 42 becomes id=42; after activateWithUID(" 7 ") the trimmed 7 is the id
		// and the old 42 moves to cid=42.
		ctx.getSharedPreferences("UserLicense", 0).edit().putString("uid", "42").commit();
		UserLicense licence = new UserLicense(ctx, SERVERS, "lite");
		String q = "&hardware=" + licence.getUserMac() + "&ver=3&id=42&app_name=lite";
		assertEquals(SERVERS[0] + q + "|" + SERVERS[1] + q, request(licence));
		licence.activateWithUID(" 7 ");
		q = "&hardware=" + licence.getUserMac() + "&ver=3&id=7&cid=42&app_name=lite";
		assertEquals(SERVERS[0] + q + "|" + SERVERS[1] + q, request(licence));
	}

	@Test
	public void refusalReachesActivityOnceAnAnswerNotEverySecond() throws Exception {
		launch();
		String notFound = activity.getString(R.string.auth_activate_statu_notfound);
		// There is one toast after 5 s and exactly one more after the new attempt, so a refusal is
		// shown once per answer.
		idle(5000);
		assertEquals(asList(notFound), toasts());
		activity.activateWithNO("9");
		idle(5000);
		assertEquals(asList(notFound, notFound), toasts());
	}

	@Test
	public void exitDialogShowsWholeDaysLeftAndKeepsTheLastPositiveCount() throws Exception {
		launch();
		final long now = System.currentTimeMillis();
		// Expiry is in seconds while the server time below is in milliseconds; here expiry lies 7
		// days and 1 hour after now.
		final long[] expiry = { now / 1000 + 7 * 86400 + 3600 };
		UserLicense licence = new UserLicense(activity, SERVERS, "lite") {
			public long getExpiredTime() {
				return expiry[0];
			}

			public long getServerTime() {
				return now;
			}
		};
		BoraLiteDialog dialogs = new BoraLiteDialog(activity, licence, null);
		// A date 36 h ahead counts as 1 whole day, and one 20 h behind counts as 0, not negative.
		assertEquals(1, dialogs._leftDayCalcUpdate(new Date(now + 36 * 3600000L)));
		assertEquals(0, dialogs._leftDayCalcUpdate(new Date(now - 20 * 3600000L)));
		TextView left = dialogs.getExitDialog().getContentView().findViewById(R.id.tv_left_day);
		assertEquals("007", left.getText().toString());
		// With expiry moved a day into the past, reopening the dialog still shows "007", the last
		// positive count.
		expiry[0] = now / 1000 - 86400;
		dialogs.getExitDialog();
		assertEquals("007", left.getText().toString());
	}

	@Test
	public void userCentreOpensWithoutALicence() throws Exception {
		launch();
		TextView expire = new BoraLiteDialog(activity, null, null).getLicenseDialog().getContentView().findViewById(R.id.tv_expire_value);
		assertEquals("", expire.getText().toString());
	}
}
