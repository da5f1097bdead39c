/*
 * Edits the title and text of a note on an annotation and reports save and delete through
 * CommentDialogListener. The caller may prefill the fields with setNote. create() attaches the
 * handlers, and each action calls the listener before dismissing the dialog.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

public class CommentDialog extends AlertDialog.Builder {
    public interface CommentDialogListener {
        void onSave(String title, String text);
        /**
         * Receives the index given at construction. onSave gets only the edited strings, so the
         * caller must keep track of which annotation is being edited.
         */
        void onDelete(int index);
    }

    public View dialogView;
    public AlertDialog dialog;
    /**
     * Not passed on save; it goes back to the listener only on delete.
     */
    public int annotationIndex;
    public CommentDialogListener listener;
    public ImageButton saveButton;
    public ImageButton deleteButton;
    public EditText titleEdit;
    public EditText textEdit;

    public CommentDialog(@NonNull Context context, int annotationIndex, CommentDialogListener listener) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.annotation_comment_dialog, null);
        this.setView(this.dialogView);

        this.saveButton = this.dialogView.findViewById(R.id.btnSave);
        this.deleteButton = this.dialogView.findViewById(R.id.btnDelete);
        this.titleEdit = this.dialogView.findViewById(R.id.noteTitle);
        this.textEdit = this.dialogView.findViewById(R.id.noteText);

        this.annotationIndex = annotationIndex;
        this.listener = listener;
    }

    /**
     * Works before or after create(), because both fields are looked up in the constructor.
     */
    public void setNote (String title, String text) {
        this.titleEdit.setText(title);
        this.textEdit.setText(text);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        this.dialog = super.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(annotationIndex);
                dialog.dismiss();
            }
        });

        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passed as typed, so an empty title or text arrives as an empty string.
                listener.onSave(titleEdit.getText().toString(), textEdit.getText().toString());
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
