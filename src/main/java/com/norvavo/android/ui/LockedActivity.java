/*
 * Locks the activity to the screen's current orientation while it is resumed and restores the
 * previously requested orientation on pause. onResume records the requested orientation, then
 * requests portrait or landscape depending on what ScreenCondition reports; onPause puts the
 * recorded value back. startActivity launches a subclass from a QaClient's context in a new task,
 * with the anonymous flag as an extra.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.norvavo.android.conditions.ScreenCondition;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.util.LibLog;

public class LockedActivity extends Activity {

	public static final String EXTRA_ANONYMOUS = "anonymous";
	private int orientation;

	@Override
	protected void onPause() {
		setRequestedOrientation(orientation);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		orientation = getRequestedOrientation();
		ScreenCondition screenCondition = new ScreenCondition(this);
		setRequestedOrientation(screenCondition.getScreenOrientation().equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	protected static void startActivity(final QaClient qaClient, final boolean anonymous, final Class<? extends Activity> intentClass) {
		final Context context = qaClient.getContext();
		final Intent intent = new Intent(context, intentClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(EXTRA_ANONYMOUS, anonymous);

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// If the activity cannot be found, the shake detector is switched back on and the
			// missing manifest entry is logged and shown as a toast.
			qaClient.getShakeDetector().enable();
			final String errorMsg = String.format("Activity %s not found in AndroidManifest.xml - did you forget to add it?", intentClass.getSimpleName());
			LibLog.d("Applause", errorMsg);
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
		}
	}
}
