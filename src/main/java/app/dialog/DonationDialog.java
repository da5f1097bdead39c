/*
 * Shows one book's title, author, publisher and cover in a dialog that cannot be cancelled.
 * Pressing the cart button reports the stored book id to an OnCartListener. The caller fills the
 * views through the setters and calls setBookId, then calls create(), which makes the window
 * transparent and wires the close and cart buttons. Both buttons dismiss through the dialog field
 * that create() assigns.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.api.ImageTransform;

import com.squareup.picasso.Picasso;

import id.weldelin.kbk26685c8.R;

public class DonationDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public View view;
    public Button cartButton;
    public ImageButton closeButton;
    public TextView titleView, authorView, publisherView;
    public ImageView coverView;
    public OnCartListener listener;
    /**
     * Only stored; it is read when the cart button is pressed, and it stays null if setBookId was
     * never called.
     */
    public String bookId;

    public DonationDialog(@NonNull Context context, OnCartListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.donation_dialog, null);

        setView(view);

        setCancelable(false);

        titleView = view.findViewById(R.id.bookTitle);
        authorView = view.findViewById(R.id.bookAuthor);
        publisherView = view.findViewById(R.id.bookPublisher);
        coverView = view.findViewById(R.id.bookCover);
        cartButton = view.findViewById(R.id.btnCart);
        closeButton = view.findViewById(R.id.btnClose);

        this.listener = listener;
    }

    /**
     * Picasso loads the image asynchronously, scales it to the cover view's size, center-crops it
     * and applies ImageTransform(22, 0) before display.
     */
    public void setCover(String url) {
        Picasso.get()
                .load(url)
                .fit()
                .centerCrop()
                .transform(new ImageTransform(22, 0))
                .into(coverView);
    }

    public void setBookId(String id) {
        this.bookId = id;
    }

    public void setPublisher(String publisher) {
        publisherView.setText(publisher);
    }

    public void setAuthor(String author) {
        authorView.setText(author);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        // A transparent window lets the layout's own background and shape show through instead of
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is dismissed before the callback runs, so the listener can open another
        // screen or dialog. The listener passed to the constructor must not be null.
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onCart(DonationDialog.this.bookId);
            }
        });

        return dialog;
    }

    public interface OnCartListener {
        void onCart(String id);
    }
}
