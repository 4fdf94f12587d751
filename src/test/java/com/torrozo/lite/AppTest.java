package com.torrozo.lite;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;
import com.syviren.lite.BoraLiteTVActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import p2psvideo.P2PSPlayer;

/** What the tests share: the app launched as the host launches it, and ways to look at it. */
@Config(shadows = { AppTest.Page.class, AppTest.Tv.class })
public abstract class AppTest {
	/** A TV's framework config: views outside a window are not in touch mode. */
	@Implements(Resources.class)
	public static class Tv extends ShadowResources {
		@RealObject
		Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			return (id != com.android.internal.R.bool.config_defaultInTouchMode)
					&& reflector(Real.class, real).getBoolean(id);
		}

		@ForType(Resources.class)
		interface Real {
			@Direct
			boolean getBoolean(int id);

			@Direct
			String[] getStringArray(int id);
		}
	}

	/**
	 * Robolectric's WebView, recording every command that the app sends to the page. Its page is
	 * at the least zoom that it allows: zooming out is refused.
	 */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		public final List<String> sent = new ArrayList<String>();
		public float scale = 1;
		public int zoomOuts;

		@Implementation
		protected float getScale() {
			return scale;
		}

		@Implementation
		protected boolean zoomOut() {
			if (++zoomOuts > 100)
				throw new IllegalStateException("zoomOut asked again after " + zoomOuts + " refusals");
			return false;
		}

		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			sent.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	protected ActivityController<? extends Activity> app;
	protected BoraLiteTVActivity activity;
	protected P2PSPlayer player;

	protected void launch() throws Exception {
		app = Start.launch();
		activity = (BoraLiteTVActivity) app.get();
		player = activity.findViewById(R.id.videoView);
	}

	protected static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	/** The commands that the app sent to the page. */
	protected List<String> sent() {
		return ((Page) Shadow.extract(view(R.id.webView))).sent;
	}

	/** The last command that the app sent to the page. */
	protected String js() {
		return shadowOf((WebView) view(R.id.webView)).getLastEvaluatedJavascript();
	}

	/** The texts of the toasts shown, oldest first. */
	protected static List<String> toasts() {
		List<String> texts = new ArrayList<String>();
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
			texts.add(((TextView) t.getView().findViewById(R.id.tvToastContent)).getText().toString());
		return texts;
	}

	protected static String toast() {
		List<String> texts = toasts();
		return texts.isEmpty() ? null : texts.get(texts.size() - 1);
	}

	protected boolean key(int code) {
		boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle(0);
		return down;
	}

	/** The newest showing dialog that holds a view with this id, or null. */
	protected static Dialog dialog(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing() && (shown.get(i).findViewById(id) != null))
				return shown.get(i);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T dialogView(int id) {
		return (T) dialog(id).findViewById(id);
	}

	protected static String dialogText(int id) {
		return AppTest.<TextView>dialogView(id).getText().toString();
	}

	/** The device's part: media that the system player can open. */
	protected static String media(String url, int durationMs) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		return url;
	}

	protected static int resId(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** A static file server on this machine for the files in dir. */
	protected static HttpServer serve(int port, Path dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			Path file = dir.resolve(ex.getRequestURI().getPath().substring(1));
			byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
			ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	/** Runs the main looper until cond holds, while other threads do their part. */
	protected static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; (i < 200) && !cond.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle(0);
		}
	}
}
