package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks for a newer version of the app in a version file and installs its package. The version
 * file is JSON such as {"versionCode": 4, "versionName": "1.4", "url": "app.apk"}, where url may be
 * relative to the version file.
 */
public class Update {
	public static final String TAG = "Update";

	public interface IUpdate {
		void onNeedUpdate(int curVer, String curStrVer, int newVer, String newStrVer);
	}

	private final Context _ctx;
	private final String _url;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private IUpdate _onUpdate;
	/** The running check; a result that comes after stop() finds another one here and is dropped. */
	private volatile Thread _check;
	private URL _packageUrl;

	private Update(Context ctx, String url) {
		_ctx = ctx;
		_url = url;
	}

	public static Update getUpdate(Context ctx, String url) {
		return new Update(ctx, url);
	}

	public void setOnUpdate(IUpdate onUpdate) {
		_onUpdate = onUpdate;
	}

	private PackageInfo _installed() throws PackageManager.NameNotFoundException {
		return _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0);
	}

	public int getCurrentVersionCode() {
		try {
			return _installed().versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Fetches the version file off the main thread; a newer version reaches onNeedUpdate on it. */
	public void start() {
		final Thread check = new Thread() {
			public void run() {
				final Thread self = this;
				try {
					ByteArrayOutputStream text = new ByteArrayOutputStream();
					_copy(new URL(_url), text);
					final JSONObject version = new JSONObject(text.toString("UTF-8"));
					final PackageInfo installed = _installed();
					final int newVer = version.getInt("versionCode");
					if (newVer <= installed.versionCode)
						return;
					final URL pkg = new URL(new URL(_url), version.getString("url"));
					_handler.post(new Runnable() {
						public void run() {
							if ((_check != self) || (_onUpdate == null))
								return;
							_packageUrl = pkg;
							_onUpdate.onNeedUpdate(installed.versionCode, installed.versionName, newVer,
									version.optString("versionName"));
						}
					});
				} catch (Exception e) {
					Log.v(TAG, "No update: " + e);
				}
			}
		};
		_check = check;
		check.start();
	}

	public void stop() {
		_check = null;
	}

	/** Downloads the newer package to the external cache and opens the installer on it. */
	public void install() {
		final URL pkg = _packageUrl;
		if (pkg == null)
			return;
		new Thread() {
			public void run() {
				final File file = new File(_ctx.getExternalCacheDir(), "update.apk");
				try (OutputStream out = new FileOutputStream(file)) {
					_copy(pkg, out);
				} catch (IOException e) {
					Log.v(TAG, "Download failed: " + e);
					return;
				}
				_handler.post(new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						_ctx.startActivity(intent);
					}
				});
			}
		}.start();
	}

	private static void _copy(URL url, OutputStream out) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try (InputStream in = conn.getInputStream()) {
			byte[] buff = new byte[4096];
			int len;
			while ((len = in.read(buff)) != -1)
				out.write(buff, 0, len);
		}
	}
}
