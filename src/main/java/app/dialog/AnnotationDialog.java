/*
 * Builds a dialog with a transparent background that offers delete and share for one annotation
 * and hands the choice back through AnnotationDialogListener. The constructor inflates the layout
 * and stores the listener and annotation, but the button handlers are attached only in create().
 * So the dialog must come from create() for its buttons to respond. Each action calls the listener
 * first and then dismisses.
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

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;

import id.weldelin.kbk26685c8.R;

public class AnnotationDialog extends AlertDialog.Builder {
    /**
     * Implemented by the caller; both methods receive the same annotation given to the
     * constructor.
     */
    public interface AnnotationDialogListener {
        void onDelete(BaseAnnot annotation);
        void onShare(BaseAnnot annotation);
    }

    public View dialogView;
    public ImageButton closeButton;
    public TextView deleteText;
    public TextView shareText;
    public AlertDialog dialog;
    public AnnotationDialogListener listener;
    public BaseAnnot annotation;

    public AnnotationDialog(@NonNull Context context, AnnotationDialogListener listener, BaseAnnot annotation) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.annotation_dialog, null);
        this.setView(this.dialogView);
        // Not cancelable, so back presses and taps outside do nothing; only the close, delete and
        // share controls dismiss it.
        this.setCancelable(false);

        this.deleteText = this.dialogView.findViewById(R.id.annotationDelete);
        this.shareText = this.dialogView.findViewById(R.id.annotationShare);
        this.closeButton = this.dialogView.findViewById(R.id.btnClose);

        this.listener = listener;
        this.annotation = annotation;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // Kept in a field because the click handlers below dismiss this instance.
        this.dialog = super.create();

        Window window = dialog.getWindow();
        // Clears the window background so only the inflated layout's own shape is visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        this.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(annotation);
                dialog.dismiss();
            }
        });

        this.shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare(annotation);
                dialog.dismiss();
            }
        });

        return dialog;
    }

}
