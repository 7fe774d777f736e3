/*
 * Runs the login flow: submit validates the fields and calls login, which asks AccountApi to sign
 * in and, once a session exists, to refresh the user before success is decided. Success broadcasts
 * the login event and closes the screen, and each failure from the server goes through
 * loginFailed, which clears the session and shows a toast. A ProgressDialog covers every network
 * call and is dismissed in each callback and in onDestroy. The back stack listener switches the
 * screen between the login and register forms.
 */
package pl.elnobex.mmlogin.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONObject;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.activities.BaseActivity;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;
import pl.elnobex.mmlogin.auth.AuthListener;
import pl.elnobex.mmlogin.auth.RequestCallback;
import pl.elnobex.mmlogin.auth.SessionManager;
import pl.elnobex.mmlogin.credentials.Credentials;
import pl.elnobex.mmlogin.fragments.RegisterFragment;

/**
 * Login screen: e-mail, password and the choice of a public profile. It also hosts the
 * registration form (RegisterFragment, on the back stack over the login form) and resends the
 * activation e-mail. After a login the user is loaded and saved (refreshUser) before the
 * "mmlogin-event-login" broadcast, because AccountApi.isLoggedIn() needs the saved user.
 */
public class LoginActivity extends BaseActivity implements RegisterFragment.OnRegisterListener {

    private View loginForm;
    private EditText emailField;
    private EditText passwordField;
    private CheckBox publicCheckBox;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The Up arrow is routed to onBackPressed, so from the register form it returns to the
            // login form instead of closing the screen.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        loginForm = findViewById(R.id.loginForm);
        emailField = (EditText) findViewById(R.id.loginEmailEditText);
        passwordField = (EditText) findViewById(R.id.loginPasswordEditText);
        publicCheckBox = (CheckBox) findViewById(R.id.loginPublicCheckBox);

        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        findViewById(R.id.loginRegisterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegisterForm();
            }
        });
        findViewById(R.id.loginResendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendActivation();
            }
        });

        // The login form is hidden while the register form is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateForms();
            }
        });
        // Called once directly because the listener fires only on changes; after rotation, a
        // restored register entry keeps the login form hidden.
        updateForms();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed is dismissed here, and later
        // callbacks then find progressDialog null and do nothing.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Every way of closing, including back and a successful login, plays the slide-out
        // animation.
        overridePendingTransition(R.anim.slide_from_left_to_center, R.anim.slide_from_center_to_right);
    }

    private void updateForms() {
        // Any back stack entry means the register form is showing, since only that transaction is
        // added to the stack here.
        boolean registering = getSupportFragmentManager().getBackStackEntryCount() > 0;
        loginForm.setVisibility(registering ? View.GONE : View.VISIBLE);
        setTitle(registering ? R.string.login_register_button : R.string.drawer_login);
    }

    /**
     * The register form starts with what was typed here.
     */
    private void showRegisterForm() {
        // The e-mail is trimmed, but the password is passed exactly as typed, since spaces can be
        // part of it.
        RegisterFragment fragment = RegisterFragment.newInstance(emailField.getText().toString().trim(),
                passwordField.getText().toString());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.loginRegisterContainer, fragment)
                .addToBackStack("register")
                .commit();
    }

    /**
     * Called when the user confirms the "registration succeeded" dialog: back to the login form,
     * with the registered e-mail filled in.
     */
    @Override
    public void onRegistered(String email) {
        // popBackStack is asynchronous, so the login form reappears when the back stack listener
        // runs, not on this line.
        getSupportFragmentManager().popBackStack();
        emailField.setText(email);
        emailField.setError(null);
        passwordField.requestFocus();
    }

    /**
     * Checks the network, then the fields; the e-mail error takes the focus over the password
     * error, as in the register form.
     */
    public void submit() {
        // The network is checked first, so a user who is offline sees only the connection toast
        // and no field errors.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getString(R.string.error_connection), this);
            return;
        }

        // Old errors are cleared so that only the problems of this attempt are shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        View focusView = null;

        // The password is checked first so that the e-mail checks below can overwrite focusView.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
        }

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            AppUtils.hideKeyboard(this);
            // The public flag is read at submit time and sent with the credentials.
            login(email, password, publicCheckBox.isChecked());
        }
    }

    private void login(String email, String password, boolean isPublic) {
        showProgress(R.string.login_loader);
        // The same instance is used in the nested callbacks for refreshUser and logout.
        final AccountApi accountApi = new AccountApi(this);

        accountApi.login(email, password, isPublic, new AuthListener() {
            @Override
            public void onSessionRefreshed(Credentials credentials) {
                // login() saves only the session; refreshUser saves the user.
                accountApi.refreshUser(new RequestCallback<VolleyError>() {
                    @Override
                    public void onJsonResult(JSONObject user) {
                        hideProgress();
                        if (accountApi.isLoggedIn()) {
                            LocalBroadcastManager.getInstance(LoginActivity.this)
                                    .sendBroadcast(new Intent("mmlogin-event-login"));
                            finish();
                        } else {
                            // The server sent no usable user (saveUser keeps only a user with an id).
                            loginFailed(null, R.string.login_error);
                        }
                    }

                    @Override
                    public void onResult(VolleyError error) {
                        hideProgress();
                        loginFailed(error, R.string.login_error);
                    }

                    @Override
                    public void onCancel() {
                        // The session could not be refreshed.
                        hideProgress();
                        // Unlike the other failures, this path does not call loginFailed, so this
                        // screen shows no toast.
                        accountApi.logout(1);
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                hideProgress();
                loginFailed(error, R.string.login_error);
            }

            @Override
            public void onJsonSuccess(JSONObject response) {
                // Signed in, but the server has no user for it.
                hideProgress();
                loginFailed(null, R.string.login_error);
            }

            @Override
            public void onCancel() {
                // AccountApi has already logged out and told the user.
                hideProgress();
            }
        });
    }

    /**
     * A half-finished login leaves no session behind. No answer at all means a connection error;
     * otherwise the server's own error text is shown when it sends one (e.g. wrong password).
     */
    private void loginFailed(VolleyError error, int messageRes) {
        new SessionManager(this).clearSession();
        // A null error (no server user) is not treated as a connection problem, so it falls
        // through to the server text or messageRes.
        boolean noAnswer = error != null && error.networkResponse == null;
        // With a null error, parseResponse gives null and optString turns that into "", so this
        // line works on every path.
        String serverError = AppUtils.optString(AppUtils.parseResponse(error), "error_description");
        // A body carrying error_description shows that text as sent; an error with no response
        // shows the connection message; anything else shows messageRes.
        Toast.makeText(this, noAnswer ? getString(R.string.error_connection)
                : serverError.length() > 0 ? serverError : getString(messageRes), Toast.LENGTH_LONG).show();
    }

    private void resendActivation() {
        emailField.setError(null);
        // Resending needs only the e-mail, so the password field is neither cleared nor checked.
        final String email = emailField.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            emailField.requestFocus();
            return;
        } else if (!AppUtils.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            emailField.requestFocus();
            return;
        }

        // Unlike submit, the field is checked before the network, so an invalid e-mail is reported
        // even when offline.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showToast(getString(R.string.error_connection), this);
            return;
        }

        showProgress(R.string.login_resend_loader);
        // email is final so that the success toast can put it into its message.
        new AccountApi(this).resendActivation(email, new RequestCallback<VolleyError>() {
            @Override
            public void onJsonResult(JSONObject response) {
                hideProgress();
                Toast.makeText(LoginActivity.this, getString(R.string.login_resend_success, email), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResult(VolleyError error) {
                hideProgress();
                // Here a null error also counts as a connection problem, unlike in loginFailed.
                boolean noAnswer = error == null || error.networkResponse == null;
                Toast.makeText(LoginActivity.this, getString(noAnswer ? R.string.error_connection : R.string.login_resend_error),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancel() {
                hideProgress();
            }
        });
    }

    /**
     * Not cancelable, so a second request cannot start while one is running.
     */
    private void showProgress(int messageRes) {
        // Any earlier dialog is dismissed first, so at most one is shown and referenced at a time.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageRes));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets hideProgress run more than once, as the callbacks and
            // onDestroy both call it.
            progressDialog = null;
        }
    }
}
