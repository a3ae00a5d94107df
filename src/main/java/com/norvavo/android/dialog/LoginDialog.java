/*
 * Lets a tester sign in by picking a known user from a list, typing an email and password, or
 * going anonymous. show fills a ViewFlipper holding a quick-login list page and a manual form,
 * choosing the page by whether the client's identify response has users. Every path ends in
 * performLoginWithData, which starts an interactive QaLoginHandler login on the active session.
 * The result listener shows a toast on bad credentials or dismisses, and saves or clears the
 * form's email and password in SecurePreferences. Touches are swallowed while loggingIn is set,
 * and the form text survives a rotation rebuild.
 */
package com.norvavo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.User;
import com.norvavo.android.logic.IdentifyResponse;
import com.norvavo.android.logic.QaClient;
import com.norvavo.android.session.LoginResult;
import com.norvavo.android.session.QaLoginHandler;
import com.norvavo.android.session.QaSession;
import com.norvavo.android.ui.UsersListAdapter;
import com.norvavo.android.util.LibLog;
import com.norvavo.android.util.SecurePreferences;
import com.norvavo.android.variant.Version;

public class LoginDialog extends ApplauseDialog {

    /**
     * Keys in the cached-login preferences, read by setupCredentials and written or removed by the
     * login result listener.
     */
    public static final String STORE_USER = "username";
    public static final String STORE_PASSWORD = "password";

    /**
     * Indexes of the flipper's children; the layout must hold the user list first and the manual
     * form second.
     */
    private static final int QUICK_LOGIN = 0;
    private static final int MANUAL_LOGIN = 1;

    private static final String TAG = LoginDialog.class.getSimpleName();

    /**
     * Bundle keys for the form text carried across a rotation rebuild.
     */
    private static final String EMAIL = "EMAIL";
    private static final String PASSWORD = "PASSWORD";

    private static final String STATE_EMAIL = "email";
    private static final String STATE_PASSWORD = "password";

    private final QaClient qaClient;

    private String appKey;
    private Version appVersion;
    private UsersListAdapter adapter;
    /**
     * Written by the identify-waiting thread and read by the handler it signals.
     */
    private boolean quickLogin;

    private ViewFlipper flipper;
    private View login;
    private ListView usersList;

    private Button loginButton;
    private Button anonLoginButton;

    private TextView txvAppVersion;
    private EditText etxEmail;
    private EditText etxPassword;

    /**
     * Created anew on each show, on the thread that calls show, so its messages are handled there.
     */
    private Handler identifyFinishedHandler;

    private SecurePreferences securePreferences;

    private final View.OnClickListener anonymousLoginButtonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            LibLog.i(TAG, "Anonymous login button tapped");
            performAnonymousLogin();
        }
    };

    private final View.OnClickListener loginButtonListener = new View.OnClickListener() {
        public void onClick(final View v) {
            LibLog.i(TAG, "Login button tapped");
            performManualLogin();
        }
    };

    private final AdapterView.OnItemClickListener usersListItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(final AdapterView<?> listView, final View itemView, final int position,
                final long id) {
            final User user = (User) listView.getAdapter().getItem(position);
            if (user != null) {
                // The adapter is shut down before the login starts with that user's email and no
                // password.
                adapter.shutdown();
                performQuickLogin(user);
            }
        }
    };

    /**
     * Set at the start of every login attempt and reset only on bad credentials. While it is true,
     * dispatchTouchEvent consumes all touches.
     */
    protected boolean loggingIn = false;

    private String email;
    private String password;
    private String appId;

    private QaLoginHandler.OnLoginFinishedListener loginFinishedListener = new QaLoginHandler.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(final LoginResult loginResult) {

            // Bad credentials keep the dialog open and allow touches again, CANT_RUN keeps it
            // open, and every other result closes it.
            if (loginResult == LoginResult.BAD_CREDENTIALS) {
                Toast.makeText(getContext(), R.string.applause_toast_bad_credentials,
                        Toast.LENGTH_SHORT).show();
                loggingIn = false;
            } else if (loginResult != LoginResult.CANT_RUN) {
                dismiss();
            }

            // The values saved here are taken from the form fields, not from the email and
            // password passed to the login.
            if (loginResult.isFailure()) {
                securePreferences.removeValue(STORE_USER);
                securePreferences.removeValue(STORE_PASSWORD);
            } else {
                securePreferences.put(STORE_USER, etxEmail.getText().toString());
                securePreferences.put(STORE_PASSWORD, etxPassword.getText().toString());
            }
        }
    };

    private IdentifyResponse identifyResponse = null;

    public LoginDialog(final QaClient qaClient, final String email, final String password,
            final String appId, final Version appVersion) {
        super(qaClient.getContext(), R.layout.applause_login);
        this.qaClient = qaClient;
        this.email = email;
        this.password = password;
        this.appId = appId;
        this.appVersion = appVersion;
        // Opens the preferences store named "cachedlogin" that holds the last email and password.
        securePreferences = new SecurePreferences(qaClient.getContext(), "cachedlogin", "SECURE_PREFS_KEY_PLACEHOLDER",
                true);
    }

    @Override
    public void show() {
        // Adding to the window comes first; the views used below already exist, since the base
        // constructor inflated them.
        super.show();
        identifyFinishedHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                // The message code is not checked; only the message's arrival matters.
                if (quickLogin) {
                    setupUsersList();
                    flipper.setDisplayedChild(QUICK_LOGIN);
                }

            }

            private void setupUsersList() {
                final User[] users = identifyResponse.getUsers();
                adapter = new UsersListAdapter(users);
                usersList.setAdapter(adapter);
                usersList.setOnItemClickListener(usersListItemClickListener);
            }
        };

        // Dismissing by tapping outside or with the back key (once per press) logs in anonymously.
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                performAnonymousLogin();
            }
        });

        fetchControls();
        setupControls();
        bindEvents();

        // A null users array selects the manual form. Any array, even an empty one, shows the user
        // list.
        identifyResponse = qaClient.retrieveIdentifyResponse();
        if (identifyResponse.getUsers() == null) {
            flipper.setDisplayedChild(MANUAL_LOGIN);
        } else {
            final User[] users = identifyResponse.getUsers();
            adapter = new UsersListAdapter(users);
            usersList.setAdapter(adapter);
            usersList.setOnItemClickListener(usersListItemClickListener);
            flipper.setDisplayedChild(QUICK_LOGIN);
        }
    }

    /**
     * With no response yet, starts the waiting thread and shows the form in the meantime;
     * otherwise shows the page that quickLogin selects.
     */
    private void retrieveIdentifyResponse() {
        if (identifyResponse == null) {
            startIdentifyWaitingThread();
            flipper.setDisplayedChild(MANUAL_LOGIN);
        } else {
            final int loginView = quickLogin ? QUICK_LOGIN : MANUAL_LOGIN;
            flipper.setDisplayedChild(loginView);
        }
    }

    /**
     * Creates a new thread that waits for Identify Request to complete, and
     * then sends a message that moves the login screen to the user list view.
     */
    private void startIdentifyWaitingThread() {
        final Thread waitForIdentifyResponse = new Thread(new Runnable() {
            public void run() {
                LibLog.v(TAG, "Waiting for identify request to complete...");
                final QaClient qaClient = (QaClient) Applause.getClient();
                // Both fields are assigned on this background thread and read by the handler on
                // the thread that called show.
                identifyResponse = qaClient.retrieveIdentifyResponse();
                quickLogin =  identifyResponse.getUsers() != null;
                identifyFinishedHandler.sendEmptyMessage(42);
                LibLog.i(TAG, "Identify request completed " + (quickLogin ? "(quick login)" : "(manual login)"));
            }
        });
        waitForIdentifyResponse.setName("Applause IdentifyWaiter");
        waitForIdentifyResponse.start();
    }

    private void fetchControls() {
        flipper = (ViewFlipper) findViewById(R.id.applause_login_layouts_flipper);

        loginButton = (Button) findViewById(R.id.applause_login_btn_login);
        anonLoginButton = (Button) findViewById(R.id.applause_login_btn_anon_login);
        usersList = (ListView) findViewById(R.id.applause_login_users_list);

        txvAppVersion = (TextView) findViewById(R.id.applause_login_app_version);

        etxEmail = (EditText) findViewById(R.id.applause_login_email_edit);
        etxPassword = (EditText) findViewById(R.id.applause_login_password_edit);
        // Masks the typed password characters.
        etxPassword.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void setupControls() {
        setupCredentials();
        setupAppVersionText();
    }

    private void setupCredentials() {
        // A cached pair is used only when a non-empty password is stored; otherwise the form gets
        // the email and password passed to the constructor.
        if (!TextUtils.isEmpty(securePreferences.getString(STORE_PASSWORD))) {
            etxEmail.setText(securePreferences.getString(STORE_USER));
            etxPassword.setText(securePreferences.getString(STORE_PASSWORD));
        } else {
            etxEmail.setText(email);
            etxPassword.setText(password);
        }
    }

    private void setupAppVersionText() {
        final Context context = getContext();
        // The version's name and number fill the two arguments of the format string.
        final String appVersionString = context.getString(R.string.applause_login_app_version,
                appVersion.getName(), appVersion.getNumber());
        txvAppVersion.setText(appVersionString);
    }

    private void bindEvents() {
        loginButton.setOnClickListener(loginButtonListener);
        anonLoginButton.setOnClickListener(anonymousLoginButtonListener);
    }

    private void performManualLogin() {
        final String email = etxEmail.getText().toString();
        final String password = etxPassword.getText().toString();

        performLoginWithData(email, password);
    }

    private void performAnonymousLogin() {
        // Logs in with a fixed anonymous email and a null password.
        performLoginWithData("anonymous@mailhost.example",
                null);
    }

    private void performQuickLogin(final User user) {
        final String email = user.getEmail();
        performLoginWithData(email, null);
    }

    private void performLoginWithData(final String email, final String password) {
        loggingIn = true;

        // Without an active session, no login starts.
        final QaSession qaSession = (QaSession) Applause.getClient().getActiveSession();
        if (qaSession != null) {
            final QaLoginHandler handler = new QaLoginHandler(qaClient);
            handler.setInteractive(true);
            handler.addOnLoginFinishedListener(loginFinishedListener);
            handler.login(qaSession, email, password, appId, appVersion);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Consuming every touch during a login keeps a second attempt from starting from this
        // dialog.
        return loggingIn ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    protected Bundle saveState() {
        // The form's current email and password go into the base bundle that rotate passes to
        // restoreState.
        final Bundle b = super.saveState();
        b.putString(EMAIL, etxEmail.getText().toString());
        b.putString(PASSWORD, etxPassword.getText().toString());
        return b;
    }

    @Override
    protected void restoreState(final Bundle state) {
        // Runs after the rebuilt show has refilled the fields from preferences or the constructor,
        // so the text typed before rotation wins.
        etxEmail.setText(state.getString(EMAIL));
        etxPassword.setText(state.getString(PASSWORD));
    }

}
