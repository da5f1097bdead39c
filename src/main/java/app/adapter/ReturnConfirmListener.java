package app.adapter;

import android.view.View;

import app.dialog.ChoiceDialog;

/**
 * OK button of the return confirmation: closes the dialog and hands the loan id and row position
 * to the shelf's BookshelfCallback.
 */
public class ReturnConfirmListener implements View.OnClickListener {
    public final ReturnClickListener clickListener;
    public final ChoiceDialog dialog;

    public ReturnConfirmListener(ReturnClickListener clickListener, ChoiceDialog dialog) {
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes before the callback runs. The loan id and position are read from the
        // click listener when OK is tapped.
        dialog.dialog.dismiss();
        clickListener.adapter.callback.onReturnBook(clickListener.loanId, clickListener.position);
    }
}
