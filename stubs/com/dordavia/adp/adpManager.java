package com.dordavia.adp;

import android.content.Context;

/**
 * Stand-in for the adp ad SDK, which can't be had here: it has only the members RootActivity
 * calls, shows no ad and fetches nothing.
 */
public class adpManager {

	public static adpManager getAdpInstance(Context context, String appId, String position) {
		return new adpManager();
	}

	public void getAdpMessage() {
	}
}
