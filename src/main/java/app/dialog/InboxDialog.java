/*
 * Shows an inbox message's title, date and body in a dialog with a transparent window. setContent
 * writes straight into the inflated views, so it can be called before or after create(). The
 * dialog keeps the builder's default cancelable setting and has no buttons wired here.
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

public class InboxDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public View view;
    public TextView titleView, dateView, messageView;

    public InboxDialog(Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.inbox_dialog, null);

        setView(view);

        titleView = view.findViewById(R.id.title);
        dateView = view.findViewById(R.id.date);
        messageView = view.findViewById(R.id.message);
    }

    /**
     * Each argument is shown as given; none is formatted or checked.
     */
    public void setContent(String title, String date, String message) {
        titleView.setText(title);
        dateView.setText(date);
        messageView.setText(message);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        // A transparent window lets the inbox_dialog layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }
}
