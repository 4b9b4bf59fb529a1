/*
 * Builds a loading dialog entirely in code. show lays out an optional title, an indeterminate
 * spinner and an optional message in a centred vertical column over a transparent window. It then
 * shows the dialog and returns it, so the caller can dismiss it when the work ends.
 */
package com.welvizo.smartwalkietalkie.General;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A dialog showing an indeterminate spinner, with an optional title and message.
 */
public class CreateProgressDialog extends Dialog {

    public CreateProgressDialog(Context context) {
        super(context);
    }

    public static CreateProgressDialog show(Context context, CharSequence title, CharSequence message) {
        CreateProgressDialog dialog = new CreateProgressDialog(context);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // TextUtils.isEmpty is true for both null and empty text, so passing null for title or
        // message leaves that row out entirely.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            layout.addView(titleView);
        }
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextColor(Color.WHITE);
            layout.addView(messageView);
        }

        dialog.setContentView(layout);
        // The transparent background leaves only the column visible, which is why both text rows
        // are drawn in white.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so Back and outside touches do not close it; the caller has to keep the
        // returned dialog and call dismiss.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
