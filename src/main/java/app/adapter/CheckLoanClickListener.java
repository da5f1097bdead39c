/*
 * Handles a tap on a shelf row. It shows the adapter's loading dialog and posts the book id as
 * form field id_konten through LocalStore. The reply goes to a CheckLoanCallback built on this
 * listener, which reads its fields.
 */
package app.adapter;

import android.view.View;

import okhttp3.FormBody;

import org.json.JSONObject;

public class CheckLoanClickListener implements View.OnClickListener {
    public final BookshelfAdapter adapter;
    public final String bookId;
    public final JSONObject dataJson;
    public final JSONObject resultJson;
    public final int position;

    public CheckLoanClickListener(
        BookshelfAdapter adapter,
        String bookId,
        JSONObject dataJson,
        JSONObject resultJson,
        int position) {

        this.adapter = adapter;
        this.bookId = bookId;
        this.dataJson = dataJson;
        this.resultJson = resultJson;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        // Shown before the request starts, and the same dialog is passed to postBody.
        adapter.loadingDialog.show();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", bookId);

        FormBody body = builder.build();

        adapter.api.postBody("https://bookapp.example/api/wl/checkPinjam", body, new CheckLoanCallback(this), adapter.loadingDialog);
    }
}
