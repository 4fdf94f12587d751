package com.torrozo.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app from its launcher intent under Robolectric, its host here, runs it
 * past the 5 s loading screen and prints what the screen shows. It asserts nothing.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/** The host's part: the package signature that a signed device gives. */
	public static void sign() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("30820107") };
	}

	/** Launches the app from its launcher intent, as the host's launcher does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		sign();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The texts that a view and its visible children show; an empty field shows its hint. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		String s = "";
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence t = (tv.length() == 0 && tv instanceof EditText) ? "[" + tv.getHint() + "]" : tv.getText();
			s = (t.length() == 0) ? "" : " | " + t;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s += texts(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		System.out.println("window:" + texts(activity.getWindow().getDecorView()));
		WebView page = activity.findViewById(R.id.webView);
		System.out.println("page: " + shadowOf(page).getLastLoadedUrl() + (page.isShown() ? "" : " (hidden: the player is full screen)"));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing())
				System.out.println("dialog:" + texts(d.getWindow().getDecorView()));
		}
		Toast toast = ShadowToast.getLatestToast();
		System.out.println("toast:" + (toast == null ? "" : texts(toast.getView())));
	}
}
