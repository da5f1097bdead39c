/*
 * Asks the user to accept or decline a reader request. It shows a title, a full name, a message
 * and a circular profile image in a dialog that cannot be cancelled. The caller fills the views
 * through the setters, then calls create(), which makes the window transparent and wires the
 * buttons. Accept returns the constructor's payload to an OnAcceptListener; Decline only dismisses
 * and reports nothing.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.kbk26685c8.R;

public class ReaderPermissionDialog extends AlertDialog.Builder {
    public interface OnAcceptListener {
        void onAccept(String id);
    }

    public Context context;
    public AlertDialog dialog;
    public View view;
    public Button acceptButton, declineButton;
    public TextView titleView, fullNameView, messageView;
    public CircleImageView profileImage;
    /**
     * This value is returned unchanged to onAccept; nothing here reads or parses it.
     */
    public String payload;
    public OnAcceptListener listener;

    public ReaderPermissionDialog(@NonNull Context context, String payload, OnAcceptListener listener) {
        super(context);

        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.reader_permission_dialog, null);

        setView(view);

        setCancelable(false);

        titleView = view.findViewById(R.id.title);
        fullNameView = view.findViewById(R.id.fullname);
        messageView = view.findViewById(R.id.message);
        profileImage = view.findViewById(R.id.imageProfile);

        acceptButton = view.findViewById(R.id.btnAccept);
        declineButton = view.findViewById(R.id.btnDecline);

        this.listener = listener;
        this.payload = payload;
    }

    public void setFullName(String text) {
        fullNameView.setText(text);
    }

    /**
     * Picasso loads the image asynchronously, fit and center-cropped to the circular view. The
     * launcher icon is shown while loading and if the load fails.
     */
    public void loadProfileImage(String url) {
        Picasso.get()
                .load(url)
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(profileImage);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Declining gives the caller no callback, so it cannot tell a decline apart from the
        // dialog never being answered.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is dismissed before the listener runs, and the listener must not be null.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onAccept(payload);
            }
        });

        return dialog;
    }

    /**
     * A String overload beside the builder's CharSequence version; it writes to the layout's title
     * view.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
