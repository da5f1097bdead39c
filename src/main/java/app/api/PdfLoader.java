package app.api;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

/**
 * Decrypts a downloaded book file off the UI thread. The callback runs on the UI thread with the
 * PDF bytes, or with null when the file could not be decrypted or the load was cancelled.
 */
public class PdfLoader extends AsyncTask<File, Void, byte[]> {
    public interface PdfLoadCallback {
        void onCompleted(byte[] data);
    }

    public Context context;
    public PdfLoadCallback callback;
    public boolean cancelled = false;

    public PdfLoader(Context context, PdfLoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected byte[] doInBackground(File... files) {
        try {
            // Only the first file is decrypted. Any further files passed are ignored.
            return LocalStore.getInstance(context).decryptFile(files[0].getPath());
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure reaches the callback as null.
            return null;
        }
    }

    @Override
    protected void onPostExecute(byte[] data) {
        callback.onCompleted(data);
    }

    @Override
    protected void onCancelled(byte[] data) {
        // cancelled is set before the callback runs, so the callback can tell a cancel from a
        // failed decrypt. onPostExecute does not run after a cancel.
        cancelled = true;
        callback.onCompleted(null);
    }
}
