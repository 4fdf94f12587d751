/*
 * Stand-in for the P2PS SDK's licence-server client (p2pproxy.P2PSActivate), which no registry
 * serves. It connects nowhere and always refuses: every answer is "notfound", with no
 * licence data. Only the members that the app calls.
 */
package p2pproxy;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PSActivate {
	private final String _url;
	private byte[] _state;

	/** url holds the request URLs joined by "|"; crtPath is the server's CA certificate. */
	public P2PSActivate(Context ctx, String url, String crtPath) {
		_url = url;
		// The answer to this request: its status, what was asked and when it was answered.
		_state = (activateStatus() + "\n" + url + "\n" + System.currentTimeMillis())
				.getBytes(StandardCharsets.UTF_8);
	}

	public String activateStatus() {
		return "notfound";
	}

	/** The id= parameter of the request, or null when it has none. */
	public String getUID() {
		Matcher m = Pattern.compile("[?&]id=([^&|]*)").matcher(_url);
		return m.find() ? m.group(1) : null;
	}

	public String getExtra(String key) {
		return null;
	}

	public String allocServer(String type, boolean balance) {
		return null;
	}

	public String getBalancers() {
		return null;
	}

	public long getExpiredTime() {
		return 0;
	}

	public long getCreateTime() {
		return 0;
	}

	public long getServerTime() {
		return 0;
	}

	public byte[] getActivateState() {
		return _state;
	}

	/** Takes back a saved state; the answer stays a refusal. */
	public void setActivateState(byte[] state) {
		_state = state;
	}

	public void close() {
	}

	/** The MAC address of a network interface, or null when it has none. */
	public static String getMac(String iface) {
		try (BufferedReader br = new BufferedReader(new FileReader("/sys/class/net/" + iface + "/address"))) {
			String mac = br.readLine();
			return mac != null ? mac.trim() : null;
		} catch (IOException e) {
			return null;
		}
	}
}
