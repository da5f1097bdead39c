/*
 * Shows a progress message in a dialog that cannot be cancelled and has a transparent window. The
 * caller must dismiss it through the dialog field that create() stores.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

public class LoadingDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public View view;
    public TextView progressText;

    public LoadingDialog(@NonNull Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.loading_alert_dialog, null);
        progressText = view.findViewById(R.id.progressText);

        setView(view);

        // Back and outside taps cannot close it, so every path that shows it needs a matching
        // dismiss() call.
        setCancelable(false);
    }

    /**
     * This writes to the same view that was passed to setView, so calling it after show() updates
     * the text on screen.
     */
    public void setMessage(String message) {
        progressText.setText(message);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }
}
