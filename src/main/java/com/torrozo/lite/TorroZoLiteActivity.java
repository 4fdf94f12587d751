/*
 * Declares an empty subclass, so every behavior comes unchanged from BoraLiteTVActivity.
 */
package com.torrozo.lite;

import com.syviren.lite.BoraLiteTVActivity;

public class TorroZoLiteActivity extends BoraLiteTVActivity {
	
}
