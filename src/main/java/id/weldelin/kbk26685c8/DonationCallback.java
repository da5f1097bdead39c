/*
 * Continues reading once the donor dialog is confirmed, calling checkProfileThenRead with the
 * detail string that the read listener keeps.
 */
package id.weldelin.kbk26685c8;

import app.dialog.DonationUserDialog;

public class DonationCallback implements DonationUserDialog.OnConfirmListener {
    public final ReadClickListener readClick;

    public DonationCallback(ReadClickListener readClick) {
        this.readClick = readClick;
    }

    @Override
    public void onConfirm(String list) {
        readClick.callback.activity.checkProfileThenRead(readClick.detailData);
    }

}
