/*
 * Asks for the app's login password in a dialog built from the dlg_password layout, and reports
 * only a successful match. Each press of OK reads the stored password again and checks the typed
 * text through Utils.matchesPassword. A match closes the dialog and calls the listener with true.
 * A miss shows a toast and leaves the dialog open for another try. Cancel only closes the dialog,
 * so the listener is never called with false.
 */
package com.meltevel.lokitime.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.R;

/**
 * Asks for the login password before a protected action. Only a password that matches the stored
 * hash succeeds; a wrong one shows a toast and keeps the dialog open.
 */
public class AskPasswordDialog {
    /**
     * Callback for the result of the password check.
     */
    public interface OnAskPasswordListener {
        void onPasswordAsked(boolean success);
    }

    /**
     * Builds the dialog and shows it at once, so this must run where the activity can show a
     * window.
     */
    public static void showDialog(final Activity activity, final OnAskPasswordListener listener) {
        // No parent is given, so the dialog's window owns the view.
        final View view = activity.getLayoutInflater().inflate(R.layout.dlg_password, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        final EditText editPassword = (EditText) view.findViewById(R.id.edit_password);

        Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button buttonOk = (Button) view.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on every press, so a password saved after the dialog opened is the one
                // checked. With no password saved this is null, and every attempt fails.
                String password = PreferenceManager.getDefaultSharedPreferences(activity)
                        .getString(Constants.PREF_PASSWORD, null);
                if (password != null && Utils.matchesPassword(password, editPassword.getText().toString())) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPasswordAsked(true);
                    }
                } else {
                    // The dialog is not dismissed here, so the user can type again in the same
                    // field.
                    Toast.makeText(activity, R.string.error_wrong_password, Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }
}
