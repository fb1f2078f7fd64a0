/*
 * Shows a fingerprint-scan prompt and receives scan results through the FingerprintApi.Callback
 * methods. getInstance stores the caller's Callback, which serves both as the Cancel button's
 * click listener and as the receiver of the recognized secret. onCreateDialog picks a plain or
 * styled builder and one of two layouts from Login.dark. Each result first checks isActive, so
 * results arriving after the dialog is gone are ignored. A success updates the message, passes the
 * secret on, and closes the dialog one second later.
 */
package com.solrarix.solncelk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class FingerprintDialog extends DialogFragment implements FingerprintApi.Callback  {

    public interface Callback extends DialogInterface.OnClickListener {
        void onSuccess(String secret);
    }

    private Callback listener;
    private TextView messageView;
    private ImageView iconView;

    public static FingerprintDialog getInstance(Callback listener) {
        FingerprintDialog dialog = new FingerprintDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = null;
        if (Login.dark == 0) {
            builder = new AlertDialog.Builder(activity);
        }
        if (Login.dark == 1) {
            builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        }

        View view = null;
        if (Login.dark == 0) {
            view = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint, null, false);
        }
        if (Login.dark == 1) {
            view = LayoutInflater.from(activity).inflate(R.layout.dialog_fingerprint2, null, false);
        }
        iconView = view.findViewById(R.id.lapa);
        messageView = view.findViewById(R.id.dialog_message);

        builder
            .setView(view)
            .setTitle("Сканирование отпечатка")
            .setNegativeButton(android.R.string.cancel, listener);

        setCancelable(true);

        return builder.create();
    }

    @Override
    public void onSuccess(String secret) {
        if (!isActive()) {
            return;
        }

        messageView.setText("Отпечаток распознан");
        listener.onSuccess(secret);
        // The delay leaves the success text visible for a moment before the dialog closes.
        dismissWithDelay();
    }

    @Override
    public void onFailure() {
        if (!isActive()) {
            return;
        }
        messageView.setText("Отпечаток не распознан");
    }

    @Override
    public void onError(int errorCode) {
        if (!isActive()) {
            return;
        }
        // The errorCode is not shown; every error produces the same short toast.
        Toast.makeText(getContext(), "Ошибка сканера отпечатка!", Toast.LENGTH_SHORT).show();
    }

    private boolean isActive() {
        // The fragment is active only while it is added, not being removed, and still has an
        // Activity, which getContext and messageView updates need.
        return getActivity() != null && !isRemoving() && isAdded();
    }

    private void dismissWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is checked again because the dialog may have been cancelled or detached
                // during the 1000 ms wait.
                if (isActive()) {
                    dismiss();
                }
            }
        }, 1000);
    }
}
