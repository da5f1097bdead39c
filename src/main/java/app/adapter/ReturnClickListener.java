package app.adapter;

import android.view.View;

import app.dialog.ChoiceDialog;

import id.weldelin.kbk26685c8.R;

/**
 * Asks for confirmation before returning a borrowed book, identified by its loan id.
 */
public class ReturnClickListener implements View.OnClickListener {
    public final BookshelfAdapter adapter;
    public final String loanId;
    public final int position;

    public ReturnClickListener(BookshelfAdapter adapter, String loanId, int position) {
        this.adapter = adapter;
        this.loanId = loanId;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The dialog uses the adapter's context, so that context must be able to show dialogs.
        ChoiceDialog dialog = new ChoiceDialog(adapter.context);
        dialog.setTitle(adapter.context.getString(R.string.confirm));
        dialog.setMessage(adapter.context.getString(R.string.confirm_book_return));

        // confirming the dialog returns the book
        dialog.okButton.setOnClickListener(new ReturnConfirmListener(this, dialog));

        dialog.create().show();
    }
}
