/*
 * Handles the detail response for ContentDetail. On code 200 it stores any donors, fills the
 * screen and related list, removes the loading overlay, then wires the borrow and read buttons;
 * otherwise it removes the overlay and offers a retry on 401 or a generic message dialog. It
 * writes directly into the activity's public fields.
 */
package id.weldelin.kbk26685c8;

import android.widget.Button;

import app.adapter.DonationUserAdapter;
import app.api.LocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailCallback implements LocalStore.ApiCallback {
    /**
     * The listeners created here keep this callback and reach the activity through this field.
     */
    public final ContentDetail activity;

    public DetailCallback(ContentDetail activity) {
        this.activity = activity;
    }

    @Override
    public void onAuthError(JSONObject json) {
        activity.api.broadcastLogout();
    }

    @Override
    public void onCompleted(JSONObject data) {
        try {
            int code = data.getInt("code");
            if (code == 200) {
                // All three keys are read before any view changes, so a response missing one of
                // them throws and is only logged.
                final JSONObject contentData = data.getJSONObject("data");
                final JSONArray relatedBooks = data.getJSONArray("related_book");
                final JSONArray donors = data.getJSONArray("donatur");
                // The donor dialog is enabled when there is at least one donor.
                if (donors.length() > 0) {
                    activity.hasDonors = true;
                    // Fills activity.donors, the same list the adapter is then given.
                    activity.api.jsonArrayToList(activity.donors, donors);
                    activity.donorAdapter = new DonationUserAdapter(activity.donors, activity.context);
                }
                activity.showDetail(contentData);
                activity.showRelatedBooks(relatedBooks);
                // The overlay comes off only after both show methods have succeeded.
                activity.container.removeView(activity.loadingView);
                // The detail object is kept as a string for ReadClickListener, which passes it
                // through checkProfileThenRead to Reader's data extra.
                final String detailData = contentData.toString();
                activity.borrowButton.setOnClickListener(new BorrowClickListener(this));
                activity.readButton.setOnClickListener(new ReadClickListener(this, detailData));
            }
            else {
                activity.container.removeView(activity.loadingView);
                if (code == 401) {
                    activity.container.addView(activity.errorView);
                    Button retryButton = activity.errorView.findViewById(R.id.btnRetry);
                    retryButton.setOnClickListener(new RetryLoadListener(this));
                }
                else {
                    activity.messageDialog.setTitle(activity.getString(R.string.attention));
                    activity.messageDialog.setMessage(activity.getString(R.string.error_section_detail));
                    activity.messageDialog.create().show();
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
