/*
 * Retries a failed detail load: it removes the error overlay from the container first, then
 * requests the detail again through loadDetail, which adds the loading overlay.
 */
package id.weldelin.kbk26685c8;

import android.view.View;

public class RetryLoadListener implements View.OnClickListener {
    public final DetailCallback callback;

    public RetryLoadListener(DetailCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        callback.activity.container.removeView(callback.activity.errorView);
        callback.activity.loadDetail();
    }

}
