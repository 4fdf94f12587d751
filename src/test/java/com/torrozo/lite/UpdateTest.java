/*
 * Tests the b00li helpers. It checks that the update check calls its listener only for a newer
 * version from a local HTTP server and stays quiet after stop. It also covers date formatting in a
 * given time zone and MD5 hex output.
 */
package com.torrozo.lite;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import b00li.update.Update;
import b00li.util.DateUtils;
import b00li.util.MD5Util;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the b00li helpers that the app rests on: the update check, dates and MD5. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends AppTest {
	@Test
	public void onlyNewerVersionReachesListenerAndNotAfterStop() throws Exception {
		Path www = Files.createTempDirectory("www");
		HttpServer server = serve(0, www);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json";
			Update update = Update.getUpdate(RuntimeEnvironment.getApplication(), url);
			List<String> calls = new ArrayList<String>();
			update.setOnUpdate((cur, curName, ver, name) -> calls.add(cur + " " + curName + " " + ver + " " + name));
			// The app's own version is 3 ("1.3", as the final call shows), so an equal versionCode
			// must give no call.
			Files.write(www.resolve("update.json"), "{\"versionCode\": 3, \"versionName\": \"1.3\", \"url\": \"a.apk\"}".getBytes());
			update.start();
			// The real sleep gives the HTTP request time to finish; idle(0) then runs anything it
			// posted to the main looper before the check.
			Thread.sleep(1000);
			idle(0);
			Files.write(www.resolve("update.json"), "{\"versionCode\": 4, \"versionName\": \"1.4\", \"url\": \"a.apk\"}".getBytes());
			// Stopping right after starting, with version 4 on the server, must keep that check's
			// result from the listener.
			update.start();
			update.stop();
			Thread.sleep(1000);
			idle(0);
			assertTrue(calls.isEmpty());
			update.start();
			// After a fresh start, the single call carries current 3 "1.3" and new 4 "1.4".
			await(() -> !calls.isEmpty());
			assertEquals(asList("3 1.3 4 1.4"), calls);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Seoul is UTC+9 with no daylight saving, so 22:13 UTC on the 14th becomes 07:13 on the 15th.
	 */
	@Test
	public void dateIsTheCalendarDayInSeoul() {
		// 2023-11-14 22:13:20 UTC
		assertEquals("2023-11-15 07:13", DateUtils.timeStampToDate(1700000000000L, "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("Asia/Seoul")));
	}

	@Test
	public void md5IsLowercaseHexOfTheUtf8Bytes() {
		// These are the well-known MD5 values of "" and "abc", as 32 lowercase hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Util.MD5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.MD5("abc"));
	}
}
