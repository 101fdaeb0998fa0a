/*
 * Wraps a Dialog that has no title and cannot be canceled by the user, built from the given
 * layout, which must hold the ids tvProgressTitle, tvProgressMessage and pbProgress. The title is
 * set once, and the message and bar are updated afterwards.
 */
package com.selletor.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import selletor.apkextractor.generator.R;

/**
 * A dialog that shows the app being extracted and how far the copy has come.
 */
public class ExtractProgressDialog {
    private Dialog dialog;
    private TextView messageText;
    private ProgressBar progressBar;

    public ExtractProgressDialog(Context context, String title, int layout) {
        dialog = new Dialog(context);
        // The window feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.tvProgressTitle)).setText(title);
        messageText = dialog.findViewById(R.id.tvProgressMessage);
        progressBar = dialog.findViewById(R.id.pbProgress);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setProgress(float fraction) {
        // Scales the fraction to the bar's maximum and truncates it; 0.5 with a maximum of 100
        // gives 50.
        progressBar.setProgress((int) (fraction * progressBar.getMax()));
    }
}
