package b00li.bug;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes an uncaught exception to REPORT_FILE in the app's files, with the time and the app's
 * version, and then hands it on to the handler that was there before, so the app ends as it
 * would. Nothing is sent anywhere.
 */
public class BugReport implements Thread.UncaughtExceptionHandler {
	public static final String REPORT_FILE = "bug_report.txt";
	private final Context _app;
	private final Thread.UncaughtExceptionHandler _previous;

	private BugReport(Context app, Thread.UncaughtExceptionHandler previous) {
		_app = app;
		_previous = previous;
	}

	/** Installs the report once; later calls keep it. */
	public static void initBugReport(Activity activity) {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof BugReport)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new BugReport(activity.getApplicationContext(), previous));
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(_app.getFilesDir(), REPORT_FILE)))) {
			PackageInfo pi = _app.getPackageManager().getPackageInfo(_app.getPackageName(), 0);
			out.println("time: " + new Date());
			out.println("version: " + pi.versionName + " (" + pi.versionCode + ")");
			out.println("thread: " + thread.getName());
			e.printStackTrace(out);
		} catch (Exception err) {
			err.printStackTrace();
		}
		if (_previous != null)
			_previous.uncaughtException(thread, e);
	}
}
