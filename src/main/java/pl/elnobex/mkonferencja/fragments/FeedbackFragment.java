/*
 * Collects a feedback message and an optional reply e-mail and sends them through
 * ConferenceDataLoader. The send button is enabled only while the message is non-empty, and the
 * e-mail is prefilled for a logged-in account. A filled-in e-mail must pass AppUtils.isValidEmail
 * before sending. During the request a non-cancelable progress dialog blocks the screen; success
 * clears the message and shows a snackbar, while failure shows an error dialog.
 */
package pl.elnobex.mkonferencja.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.VolleyError;

import pl.mkonferencja.exodus.R;
import pl.elnobex.mkonferencja.config.ConferenceDataLoader;
import pl.elnobex.mkonferencja.config.ConfigCallback;
import pl.elnobex.mkonferencja.dialog.MessageDialog;
import pl.elnobex.mkonferencja.util.AppUtils;
import pl.elnobex.mmlogin.auth.AccountApi;

public class FeedbackFragment extends Fragment {

    private EditText messageEdit;
    private EditText emailEdit;
    /**
     * A new dialog is created by each showProgress call; hideProgress dismisses the most recent
     * one.
     */
    private ProgressDialog progressDialog;
    private View rootView;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_feedback, container, false);

        messageEdit = (EditText) rootView.findViewById(R.id.editTextFeedback);
        emailEdit = (EditText) rootView.findViewById(R.id.editTextFeedbackEmail);

        final Button sendButton = (Button) rootView.findViewById(R.id.buttonSendFeedback);
        // Starts disabled; the TextWatcher below enables it once the message has text.
        sendButton.setEnabled(false);

        AccountApi account = new AccountApi(getContext());
        if (account.isLoggedIn()) {
            emailEdit.setText(account.getSavedUser().email);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailEdit.getText().toString();
                // An empty e-mail is allowed and sent as empty. Only a non-empty, invalid address
                // blocks sending, with a toast.
                if (!TextUtils.isEmpty(email) && !AppUtils.isValidEmail(email)) {
                    Toast.makeText(getContext(), getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
                } else {
                    sendFeedback(messageEdit.getText().toString(), email);
                }
            }
        });

        ImageButton clearEmailButton = (ImageButton) rootView.findViewById(R.id.buttonClearFeedbackEmail);
        clearEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailEdit.setText("");
            }
        });

        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        return rootView;
    }

    private void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.sending));
        // Not cancelable, so it stays until the request's callback calls hideProgress.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideProgress() {
        // Covers hideProgress running before any dialog was created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void sendFeedback(String message, String email) {
        showProgress();

        ConferenceDataLoader loader = new ConferenceDataLoader(getActivity());
        loader.sendFeedback(message, email, new ConfigCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                // Clearing the message fires the TextWatcher with length 0, which disables the
                // send button again; the e-mail field keeps its text.
                messageEdit.setText(null);

                AppUtils.showSnackbarResId(getActivity(), rootView, R.string.alert_feedback_success);
            }

            @Override
            public void onError(VolleyError error) {
                hideProgress();

                // show error dialog
                try {
                    MessageDialog dialog = new MessageDialog(null, getString(R.string.error), getString(R.string.agenda_rated_send_error));
                    dialog.show(getActivity().getFragmentManager(), "Dialog");
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

}
