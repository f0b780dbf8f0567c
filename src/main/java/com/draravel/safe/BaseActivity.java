/*
 * Screens built on this class hide their window from screenshots from API 11 on. Each pause starts
 * a TimeoutTracker track. On resume, TimeoutActivity opens first when the tracker reports a
 * timeout.
 */
package com.draravel.safe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public abstract class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Constants.API_LEVEL >= 11) {
			// Keep window content out of screenshots and recent-app previews
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		TimeoutTracker.startTrack(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkTimeout();
	}

	protected void checkTimeout() {
		if (TimeoutTracker.isTimeout(this)) {
			Intent intent = new Intent();
			intent.setClass(this, TimeoutActivity.class);
			startActivity(intent);
		}

		// The track is cleared whether or not a timeout fired, so each pause starts a fresh one.
		TimeoutTracker.clearTrack(this);
	}

}
