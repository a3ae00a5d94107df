/*
 * Lets the tester choose the test cycle of the active session, either from a list of given cycles
 * or by typing a numeric cycle id. Each choice stores the cycle in the session storage, writes the
 * storage's session info back through updateSessionInfo, dismisses and calls
 * Applause.dispatchLoginFinish(true). The back key stores a cycle with id -1 and then falls
 * through to the base handling, which dismisses. show looks up the views and picks the flipper
 * page on every call, so a rotation rebuild finds the new views.
 */
package com.norvavo.android.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.ui.TestCycleListAdapter;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.variant.Version;

public class TestCycleDialog extends ApplauseDialog {

    private static final String TAG = TestCycleDialog.class.getSimpleName();

    private static final String STATE_CYCLES = "state_cycles";

    /**
     * Indexes of the flipper's children: the cycle list first, the manual id form second.
     */
    private static final int QUICK_LOGIN = 0;
    private static final int MANUAL_LOGIN = 1;
    /**
     * Ids that onCreateDialog maps to the progress and wrong-credentials dialogs.
     */
    private static final int IDENTIFY_PROGRESS_DIALOG = 1;
    private static final int LOGIN_PROGRESS_DIALOG = 2;
    private static final int WRONG_CREDENTIALS_DIALOG = 3;

    private Version appVersion;
    private ViewFlipper flipper;

    private TextView txvAppVersion;
    private EditText etxCycleId;
    private Button loginButton;
    /**
     * May be null or empty; both lead to the manual id form.
     */
    private final TestCycle[] testCycles;
    private boolean quickCycles;
    private ListView cyclesList;

    public TestCycleDialog(final Context context, final Version appVersion, final TestCycle[] testCycles) {
        super(context, R.layout.applause_testcycles);
        this.appVersion = appVersion;
        this.testCycles = testCycles;
    }

    @Override
    public void show() {
        super.show();

        // For example, null or a zero-length array gives false and shows the manual form, while
        // two cycles give true and fill the list.
        quickCycles = !(testCycles == null || testCycles.length == 0);

        flipper = (ViewFlipper) findViewById(R.id.applause_test_cycles_layouts_flipper);

        cyclesList = (ListView) findViewById(R.id.applause_testcycles_users_list);

        txvAppVersion = (TextView) findViewById(R.id.applause_test_cycles_app_version);

        etxCycleId = (EditText) findViewById(R.id.applause_test_cycles_email_edit);

        loginButton = (Button) findViewById(R.id.applause_test_cycles_select_cycle_btn);

        setupControls();
        bindEvents();

        if (quickCycles) {
            final TestCycleListAdapter adapter = new TestCycleListAdapter(testCycles);
            cyclesList.setAdapter(adapter);
            cyclesList.setOnItemClickListener(cyclesListItemClickListener);
            flipper.setDisplayedChild(QUICK_LOGIN);
        } else {
            flipper.setDisplayedChild(MANUAL_LOGIN);
        }
    }

    private void setupControls() {
        setupAppVersionText();
    }

    private void setupAppVersionText() {
        final Context context = getContext();
        final String appVersionString = context.getString(R.string.applause_login_app_version,
                appVersion.getName(), appVersion.getNumber());
        txvAppVersion.setText(appVersionString);
    }

    private void bindEvents() {
        loginButton.setOnClickListener(loginButtonListener);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the key down of a back press acts; its key up finds the cycle stored already.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // back press stores a placeholder test cycle (-1)
            Applause.getClient().getActiveSession().getStorage().setTestCycle(new TestCycle(-1, ""));
            // Writes the storage's own session info back, so the cycle stored above reaches the
            // session info.
            Applause.getClient().getActiveSession().getStorage()
                    .updateSessionInfo(Applause.getClient().getActiveSession().getStorage().getSessionInfo());
            Applause.dispatchLoginFinish(true);
        }
        // The base handling then runs the dismiss listener if one is set and removes the dialog.
        return super.dispatchKeyEvent(event);
    }

    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case IDENTIFY_PROGRESS_DIALOG:
                dialog = createIdentifyProgressDialog();
                break;
            case LOGIN_PROGRESS_DIALOG:
                dialog = createLoginProgressDialog();
                break;
            case WRONG_CREDENTIALS_DIALOG:
                dialog = createWrongCredentialsDialog();
                break;
            default:
                // Any other id yields null.
                dialog = null;
        }
        return dialog;
    }

    private Dialog createIdentifyProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(
                R.string.applause_login_identifyProgress));
    }

    private Dialog createLoginProgressDialog() {
        return createUncancelableProgressDialog(getContext().getString(
                R.string.applause_login_progress));
    }

    private Dialog createUncancelableProgressDialog(final String text) {
        final ProgressDialog pd = new ProgressDialog(getContext()) {
            // Ignoring back keeps the spinner up until code closes it.
            @Override
            public void onBackPressed() {
                // do not close
            }
        };
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(text);
        return pd;
    }

    private Dialog createWrongCredentialsDialog() {
        final android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(getContext());
        adb.setMessage(getContext().getString(R.string.applause_login_wrong_credentials));
        adb.setTitle(getContext().getString(R.string.applause_login_failed));
        // Not cancelable, so only the OK button closes the message.
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        return adb.create();
    }

    private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            LibLog.i(TAG, "Select button tapped");
            try {
                // The first parse only validates. For example, "12" stores cycle 12, while "abc"
                // or an empty field throws NumberFormatException and shows the toast below.
                Integer.parseInt(etxCycleId.getText().toString());
                Applause.getClient().getActiveSession().getStorage()
                        .setTestCycle(new TestCycle(Integer.parseInt(etxCycleId.getText().toString()), ""));
                Applause.getClient().getActiveSession().getStorage()
                        .updateSessionInfo(Applause.getClient().getActiveSession().getStorage().getSessionInfo());
                TestCycleDialog.this.dismiss();
                Applause.dispatchLoginFinish(true);
            } catch (final Exception e) {
                Toast.makeText(getContext(), "please select test cycle", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final AdapterView.OnItemClickListener cyclesListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> listView, final View itemView, final int position,
                                final long id) {
            final TestCycle cycle = (TestCycle) listView.getAdapter().getItem(position);
            // A null item is ignored, and the dialog stays open.
            if (cycle != null) {
                Applause.getClient().getActiveSession().getStorage().setTestCycle(cycle);
                Applause.getClient().getActiveSession().getStorage()
                        .updateSessionInfo(Applause.getClient().getActiveSession().getStorage().getSessionInfo());
                TestCycleDialog.this.dismiss();
                Applause.dispatchLoginFinish(true);
            }
        }
    };

}
