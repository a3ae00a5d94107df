package com.norvavo.android.util;

import android.util.Log;

import com.norvavo.android.config.ClientConfig;
import com.norvavo.android.dialog.ReportDialog;
import com.norvavo.android.logic.QaClient;

/**
 * Encapsulates a {@link ShakeDetector.OnDeviceShakenListener} for when the device is shaken to
 * report a problem.
 */
public class DeviceShakenListener implements ShakeDetector.OnDeviceShakenListener {

  public static final String TAG = DeviceShakenListener.class.getSimpleName();

  private QaClient qaClient;

  /** Create a listener for when the device is shaken to report a problem. */
  public DeviceShakenListener(QaClient qaClient) {
    this.qaClient = qaClient;
  }

  @Override
  public void onDeviceShaken(float shakeSpeed) {
    // Anonymous mode suppresses the report flow entirely.
    if (ClientConfig.get().isInAnonymousMode()) {
      Log.w("Applause", "onDeviceShaken used in silent mode and was ignored");
      return;
    }
    // Shakes are ignored unless there is an active session that can log.
    if (qaClient.getActiveSession() != null && qaClient.getActiveSession().canLog()) {
      LibLog.v(TAG, "Device shake detected -- opening window for reporting problems");
      if (ClientConfig.get().getWithUtest()) {
        qaClient.reportProblem();
        // Shake detection is turned off after the report opens, so further shakes do nothing until
        // it is enabled again.
        qaClient.getShakeDetector().disable();
      } else {
        ReportDialog dialog = new ReportDialog(qaClient.getContext(), qaClient);
        dialog.show();
      }
    }
  }
}
