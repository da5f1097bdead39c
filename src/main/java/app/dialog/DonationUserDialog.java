/*
 * Shows the given adapter's items in a two-column grid inside a dialog. Pressing OK dismisses the
 * dialog and returns the key that was passed to the constructor. The caller owns the adapter and
 * fills it; this class only attaches it. setCancelable is never called, so the builder's default
 * applies, and back or outside taps close the dialog without calling the listener.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DonationUserAdapter;
import app.adapter.ItemSpacingDecoration;

import id.weldelin.kbk26685c8.R;

public class DonationUserDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public Button okButton;
    public OnConfirmListener listener;
    public String key;

    public DonationUserDialog(@NonNull Context context, DonationUserAdapter adapter, String key, OnConfirmListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.donation_user_dialog, null);

        setView(view);

        recyclerView = view.findViewById(R.id.recyclerView);
        // The second argument sets the grid's span count, which is two columns.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // This adds the project's spacing decoration with a value of 8, built with the context.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(8, context));

        okButton = view.findViewById(R.id.btnOK);

        this.listener = listener;
        this.key = key;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        // The key is reported unchanged, as stored in the constructor. The dialog field is set on
        // the line above, so dismiss() inside the handler has a dialog to close.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(key);
            }
        });

        return dialog;
    }

    public interface OnConfirmListener {
        void onConfirm(String id);
    }
}
