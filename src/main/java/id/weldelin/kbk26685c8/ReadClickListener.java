/*
 * Handles taps on the read button. It disables the button, then either shows the donor dialog,
 * whose confirmation continues through DonationCallback, or goes straight to checkProfileThenRead
 * with the captured detail string; the profile check or read response enables the button again.
 */
package id.weldelin.kbk26685c8;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.dialog.DonationUserDialog;

public class ReadClickListener implements View.OnClickListener {
    public final String detailData;
    public final DetailCallback callback;

    public ReadClickListener(DetailCallback callback, String detailData) {
        this.detailData = detailData;
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.activity.readButton.setEnabled(false);
        if (callback.activity.hasDonors) {
            AlertDialog dialog = new DonationUserDialog(callback.activity.context, callback.activity.donorAdapter, callback.activity.contentId, new DonationCallback(this)).create();
            dialog.show();
        }
        else {
            callback.activity.checkProfileThenRead(detailData);
        }
    }

}
