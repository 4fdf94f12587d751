/*
 * Stand-in for the P2PS SDK's media player (p2psvideo.P2PSMediaPlayer), which no registry serves:
 * only the codec list that the app sends to the video server.
 */
package p2psvideo;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;

import java.util.LinkedHashSet;
import java.util.Set;

public class P2PSMediaPlayer {
	/**
	 * The MIME types of the video decoders (or, with decoders false, encoders) that
	 * MediaCodecList reports, joined with commas.
	 */
	public static String getSupportedVideoCodecList(boolean decoders) {
		Set<String> types = new LinkedHashSet<String>();
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder() == decoders)
				continue;
			for (String type : info.getSupportedTypes()) {
				if (type.startsWith("video/"))
					types.add(type);
			}
		}
		return TextUtils.join(",", types);
	}
}
