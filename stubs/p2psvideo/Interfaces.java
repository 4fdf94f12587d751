/*
 * Stand-in for the P2PS SDK's listener interfaces (p2psvideo.Interfaces), which no registry
 * serves: only the members that the app calls.
 */
package p2psvideo;

public class Interfaces {
	public interface OnCompletionListener {
		void onCompletion();
	}

	public interface OnErrorListener {
		void onError(Exception e, String msg);
	}
}
