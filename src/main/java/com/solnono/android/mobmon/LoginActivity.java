/*
 * Lets the user sign in with a username, company and password, sending a logon request through
 * WaitingDialogEx and recording the outcome for the activity that started it. The login id is
 * built as username@company, stored in a private preferences file and split again on the next
 * start to prefill the fields. On success the handler compares the returned login id with the
 * previous one, sets RESULT_OK, Constant.RESULT_CHANGE_USER or 1, and passes the session and
 * lookup lists to GlobalData.handleLogon before finishing. If no backend URL is set, a dialog
 * offers to open SetBackendUrlActivity first.
 */
package com.solnono.android.mobmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.solnono.android.mobmon.db.DbUtils;
import com.solnono.android.mobmon.itfc.LogonRequest;
import com.solnono.android.mobmon.itfc.LogonResponseData;
import com.solnono.android.mobmon.itfc.Request;
import com.solnono.android.mobmon.itfc.Response;
import com.solnono.android.mobmon.itfc.ResponseData;
import com.solnono.android.mobmon.view.RobotoButton;
import com.solnono.android.mobmon.view.ValidationTextBox;

public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private ValidationTextBox mEditUsername;

    private ValidationTextBox mEditPassword;

    private ValidationTextBox mEditCompany;

    private RobotoButton mButtonLogin;

    private ImageView mButtonSettings;

    /**
     * Rebuilt from the fields on each login press and again when the request is built, so it
     * reflects the text at send time.
     */
    private String login_id;

    private GlobalData mGlobalData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ButterKnife.bind(LoginActivity.this);

        mEditUsername = (ValidationTextBox) findViewById(R.id.edit_username);
        mEditPassword = (ValidationTextBox) findViewById(R.id.edit_password);
        mEditCompany = (ValidationTextBox) findViewById(R.id.edit_company);
        mButtonLogin = (RobotoButton) findViewById(R.id.button_login);
        mButtonSettings = (ImageView) findViewById(R.id.image_settings);

        mEditPassword.setImeActionId(EditorInfo.IME_ACTION_DONE);

        mEditPassword.setTextBoxActionCB(new ValidationTextBox.TextBoxActions() {
            @Override
            public void onTextChanged(View view) {
            }

            // The done key submits only when the password is non-empty; returning false leaves the
            // key to the default handling.
            @Override
            public boolean onKeyBoardAction(View view) {
                boolean handled = false;
                if (!mEditPassword.isEmpty()) {
                    loginPressed();
                    handled = true;
                }
                return handled;
            }

            @Override
            public void onTextClear() {
            }

            @Override
            public void onFocusChanged(View view, boolean hasFocus) {
            }
        });

        mButtonLogin.setOnClickListener(this);
        mButtonSettings.setOnClickListener(this);

        mGlobalData = GlobalData.instance(this.getApplicationContext());

        String prev_login = SettingsFragment.getUserLogin(this
                .getApplicationContext());
        // The saved login is split at the first '@', so u1@c1 fills Username with u1 and Company
        // with c1; a value without '@' leaves both fields empty.
        if (prev_login != null) {
            int index = prev_login.indexOf('@');
            if (index != -1) {
                mEditUsername.setInputText(prev_login.substring(0, index));
                mEditCompany.setInputText(prev_login.substring(index + 1,
                        prev_login.length()));
            }
        }

        {// check back end url
            // Checks the raw setting, so the built-in fallback in GlobalData.BackendUrl does not
            // stop this prompt from appearing.
            if (SettingsFragment.getBackendUrl(getApplicationContext()).length() == 0) {
                Log.e(TAG, "no url set");
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setMessage(R.string.to_set_url)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        requestToInputUrl();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null).create();

                dialog.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_login) {
            loginPressed();
        } else if (v.getId() == R.id.image_settings) {
            requestToInputUrl();
        }
    }

    public void loginPressed() {
        /* SHARED PREFERENCE FOR STORING THE USERNAME; the password is not stored */
        SharedPreferences sp = this.getSharedPreferences("logindetails.xml",
                MODE_PRIVATE);
        SharedPreferences.Editor et = sp.edit();

        // The composed login id is saved before the request is sent, so it is kept even if the
        // logon fails.
        login_id = mEditUsername.getText().toString().trim() + "@"
                + mEditCompany.getText().toString().trim();
        et.putString("username", login_id);
        et.commit();
        WaitingDialogEx wd = new WaitingDialogEx(this);
        // The dialog runs LogonAction, which builds the request and handles the reply.
        wd.show(new LogonAction(this));
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the login screen
        // remains in place.
        setResult(RESULT_CANCELED);
        moveTaskToBack(true);
    }

    private void requestToInputUrl() {
        Intent intent = new Intent(getApplicationContext(),
                SetBackendUrlActivity.class);
        // Opens the URL editor, and request code 100 identifies its return.
        startActivityForResult(intent, 100);
    }

    protected final class LogonAction extends WaitingDialogEx.RequestServerAction {
        public LogonAction(Activity ctx) {
            super(ctx);
        }

        @Override
        public Class<? extends ResponseData> responseDataType() {
            return LogonResponseData.class;
        }

        @Override
        public Request buildRequest() {
            LogonRequest ld = new LogonRequest();
            // A fresh logon carries an empty session id.
            ld.mSessionId = "";
            login_id = mEditUsername.getText().toString().trim() + "@"
                    + mEditCompany.getText().toString().trim();
            ld.mUsername = login_id;
            ld.mPassword = mEditPassword.getText().toString();
            // Sends the package version name that GlobalData read at creation.
            ld.mClientVersion = mGlobalData.getVersionInfo().toString();
            return ld;
        }

        @Override
        protected String toastSuccessText() {
            return null;
        }

        @Override
        public boolean handleResponseInUIThread(Response resp,
                ResponseData respData) {

            // The base class handles the response first; when it reports the response handled,
            // nothing below runs.
            if (super.handleResponseInUIThread(resp, respData))
                return true;
            else if (resp.resultOk) {

                GlobalData.instance(getBaseContext()).saveSessionRefreshTime(
                        getBaseContext());

                LogonResponseData rd = (LogonResponseData) respData;
                Log.d(TAG, rd.login_id);
                String prev_login_id = SettingsFragment
                        .getUserLogin(getApplicationContext());
                // There are three outcomes. A known login id equal to the previous one gives
                // RESULT_OK. A known id that differs from the previous one is saved and gives
                // RESULT_CHANGE_USER. An id not in the database, or the case with no previous
                // login, is saved to both settings and the database and gives 1.
                if (DbUtils.isLoginIdDatabase(getApplicationContext(),
                        rd.login_id) && prev_login_id != null) {
                    if (!prev_login_id.equals(rd.login_id)) {
                        SettingsFragment.saveUserLogin(
                                getApplicationContext(), rd.login_id);
                        setResult(Constant.RESULT_CHANGE_USER);
                    } else {
                        setResult(RESULT_OK);
                    }
                } else {
                    SettingsFragment.saveUserLogin(getApplicationContext(),
                            rd.login_id);

                    DbUtils.saveLoginIdDatabase(getApplicationContext(),
                            rd.login_id);
                    setResult(1);
                }

                // Runs after the result is set, so the session and lookup lists are stored before
                // the activity finishes.
                mGlobalData.handleLogon(getApplicationContext(), resp.sessionId,
                        rd);
                LoginActivity.this.finish();
            }
            // Returns true even when resultOk is false, so a failed logon leaves the activity
            // open.
            return true;
        }
    }
}
