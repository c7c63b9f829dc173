package com.meltevel.lokitime.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meltevel.lokitime.R;

/**
 * One progress dialog shared by a screen's fragments. The dialog is made when first shown, so the
 * object may be built before its activity is attached. While the splash is up, a progress request
 * waits and shows when the splash ends.
 */
public class LoadingProgressDialog {
    public interface OnCancelListener {
        void onCancel(DialogInterface dialog);
    }

    private final Context context;
    private ProgressDialog dialog;
    private OnCancelListener onCancelListener;
    private boolean splash = false;
    private int pendingMessage = 0;

    public LoadingProgressDialog(Context context) {
        this.context = context;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
    }

    public void showProgressDialog() {
        showProgressDialog(R.string.progress_loading);
    }

    public void showProgressDialog(int messageRes) {
        if (splash) {
            pendingMessage = messageRes;
            return;
        }
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel(d);
                    }
                }
            });
        }
        dialog.setMessage(context.getString(messageRes));
        dialog.show();
    }

    public void hideProgressDialog() {
        pendingMessage = 0;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showSplash(boolean show) {
        splash = show;
        if (!show && pendingMessage != 0) {
            showProgressDialog(pendingMessage);
        }
    }
}
