/*
 * Builds a dialog from copy_text_dialog that shows a piece of text and a remaining-count line,
 * with a copy button and a close button. setCopyInfo fills the views and keeps the text. create()
 * attaches the button handlers, since they need the created dialog in order to dismiss it.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

/**
 * This builder shows the selected text with the remaining copy quota. The copy button hands the
 * text to the listener, which records the copy before anything reaches the clipboard.
 */
public class CopyTextDialog extends AlertDialog.Builder {
    public interface CopyTextListener {
        void onTextCopy(String text);
    }

    public View dialogView;
    public ImageButton closeButton;
    public Button copyButton;
    public TextView textView;
    public TextView remainingView;
    public AlertDialog dialog;
    public CopyTextListener listener;
    public String text;
    public Context context;

    public CopyTextDialog(@NonNull Context context, CopyTextListener listener) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.copy_text_dialog, null);
        this.setView(this.dialogView);

        this.textView = this.dialogView.findViewById(R.id.copyText);
        this.remainingView = this.dialogView.findViewById(R.id.copyRemaining);
        this.copyButton = this.dialogView.findViewById(R.id.btnCopy);
        this.closeButton = this.dialogView.findViewById(R.id.btnClose);

        this.context = context;
        this.listener = listener;
    }

    /**
     * Can run before or after create(), because the copy handler reads the text field only when
     * clicked, so the last call decides what is passed on. remaining is inserted into the
     * copy_remaining string resource.
     */
    public void setCopyInfo(String remaining, String text) {
        this.text = text;
        this.textView.setText(text);
        this.remainingView.setText(context.getString(R.string.copy_remaining, remaining));
    }

    @NonNull
    @Override
    public AlertDialog create() {
        this.dialog = super.create();

        Window window = dialog.getWindow();
        // A transparent window background lets the inflated layout draw its own shape instead of
        // sitting on the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the listener gets the text stored by setCopyInfo,
                // or null if that was never called.
                dialog.dismiss();
                listener.onTextCopy(text);
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
