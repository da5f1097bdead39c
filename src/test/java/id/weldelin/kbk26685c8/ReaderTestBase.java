package id.weldelin.kbk26685c8;

import android.content.Intent;

import app.TestBase;
import app.api.LocalStore;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.FormBody;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Opens Reader as ContentDetail does: the detailKonten and requestBaca replies of the signed-in user. */
public abstract class ReaderTestBase extends TestBase {

    /**
     * The last Reader opened; close() acts on it.
     */
    protected ActivityController<Reader> controller;
    /** The book's decryption (PdfLoader) waits until the Reader shows, as on a phone, where the first frame (and the
     *  options menu with the chat badge) comes before a book is decrypted. */
    private final Queue<Runnable> decryptions = new ConcurrentLinkedQueue<>();

    @Before
    public void sounds() {
        // Every media source reports 100 ms and no preparation delay, so the Reader's players can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Every AsyncTask is queued here, not only decryptions. Only open() runs the queue.
        ShadowPausedAsyncTask.overrideExecutor(decryptions::add);
    }

    /** A form posted through LocalStore as the screens post it; the reply. */
    protected JSONObject post(String url, String... fields) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // Fields come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) body.add(fields[i], fields[i + 1]);
        // An array so the callback can hand back the reply. Either callback ends the wait.
        JSONObject[] reply = new JSONObject[1];
        LocalStore.getInstance(app).postBody(url, body.build(), new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                reply[0] = response;
            }

            @Override
            public void onAuthError(JSONObject response) {
                reply[0] = response;
            }
        }, null);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    protected Intent readerIntent(String bookId) throws Exception {
        JSONObject detail = post("https://books.example/api/wl/detailKonten", "id_konten", bookId);
        JSONObject result = post("https://books.example/api/wl/requestBaca", "id_konten", bookId);
        return new Intent(app, Reader.class).putExtra("result", result.toString())
                .putExtra("data", detail.getJSONObject("data").toString());
    }

    /** Reader on the book, once its first page is shown. */
    protected Reader open(String bookId) throws Exception {
        return open(readerIntent(bookId));
    }

    protected Reader open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Reader.class, intent).setup();
        waitFor(() -> {
            // Tasks queued by a running task wait for the next poll. The loop ends once
            // firstPageLoad is false.
            for (Runnable decryption; (decryption = decryptions.poll()) != null; ) decryption.run();
            return !controller.get().firstPageLoad;
        });
        return controller.get();
    }

    protected void close() {
        controller.pause().stop().destroy();
    }
}
