/*
 * Offers copy and text-to-speech for a text selection in a dialog with a transparent background
 * and forwards the choice through SelectDialogListener. The selected text is fixed at construction
 * and passed unchanged to whichever listener method is chosen. Handlers are attached only in
 * create().
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

public class SelectDialog extends AlertDialog.Builder {
    public interface SelectDialogListener {
        void onTextToSpeech(String selectedText);
        void onTextCopy(String selectedText);
    }

    public View dialogView;
    public ImageButton closeButton;
    public TextView speechButton;
    public TextView copyButton;
    public AlertDialog dialog;
    public SelectDialogListener listener;
    /**
     * Kept as given; an empty selection is forwarded as is.
     */
    public String selectedText;

    public SelectDialog(@NonNull Context context, String selectedText, SelectDialogListener listener) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.annotation_select_dialog, null);
        this.setView(this.dialogView);

        this.speechButton = this.dialogView.findViewById(R.id.btnSpeech);
        this.copyButton = this.dialogView.findViewById(R.id.btnCopy);
        this.closeButton = this.dialogView.findViewById(R.id.btnClose);

        this.selectedText = selectedText;

        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        this.dialog = super.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here the dialog is dismissed before the listener runs, the reverse of the order
                // in the annotation, comment and colour dialogs.
                dialog.dismiss();
                listener.onTextCopy(selectedText);
            }
        });

        this.speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onTextToSpeech(selectedText);
            }
        });

        // Close only dismisses; no listener method is called.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
