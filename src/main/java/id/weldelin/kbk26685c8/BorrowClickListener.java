/*
 * Starts the detail screen's borrow request when tapped, reaching the activity through the
 * DetailCallback it holds.
 */
package id.weldelin.kbk26685c8;

import android.view.View;

public class BorrowClickListener implements View.OnClickListener {
    public final DetailCallback callback;

    public BorrowClickListener(DetailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.activity.borrowBook();
    }

}
