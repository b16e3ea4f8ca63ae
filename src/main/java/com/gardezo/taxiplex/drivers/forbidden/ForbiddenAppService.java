/*
 * Background intent service that checks the appList extra against installed apps and, on any
 * match, sends the broadcastAction broadcast.
 */
package com.gardezo.taxiplex.drivers.forbidden;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;

public class ForbiddenAppService extends IntentService {
	public static String broadcastAction = "com.gardezo.taxiplex.drivers.forbiddenAction";

	public ForbiddenAppService() {
		super("ForbiddenAppService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		if (Flags.DEBUG) {
			Log.e("Intent service", "Running forbidden app service");
		}
		String forbiddenNames =
			intent.getStringExtra("appList");
		// Nothing is broadcast when no forbidden app is installed, so receivers hear only positive
		// results.
		if (ForbiddenAppHelper.hasForbiddenApps(
			this.getApplicationContext(), forbiddenNames
		)) {
			this.sendBroadcast(new Intent(
				ForbiddenAppService.broadcastAction
			));
		}
	}
}
