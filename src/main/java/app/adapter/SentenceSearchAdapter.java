/*
 * Lists sentence-search hits and, when a hit's read button is tapped, chains two POST requests
 * before opening the Reader activity on the matching page. Each row is a map of strings:
 * onBindViewHolder fills a SentenceHolder from its keys and wires the button. The first response's
 * data object goes to openReader, which launches Reader only if its own call also reports code
 * 200. One loading dialog, built once in the constructor, is shown for every request of every row
 * and is passed to each postBody call. The search keyword given at construction travels to Reader
 * so it can open in search mode.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ImageTransform;
import app.api.LocalStore;
import app.dialog.LoadingDialog;
import id.weldelin.kbk26685c8.R;
import id.weldelin.kbk26685c8.Reader;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SentenceSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Kept only to produce loadingDialog; the single AlertDialog it creates is shared by all rows
     * and both requests.
     */
    public LoadingDialog progressBuilder;
    public AlertDialog loadingDialog;

    /**
     * Each map needs the keys judul, halaman, hal_txt, cover, id and hal_idx, all read during
     * binding.
     */
    public ArrayList<HashMap<String, String>> results;

    public Context context;
    public LocalStore apiClient;
    /**
     * Passed unchanged to Reader as the keyword extra.
     */
    public String keyword;

    public SentenceSearchAdapter(ArrayList<HashMap<String, String>> results, Context context, String keyword) {
        this.results = results;
        this.context = context;
        // One client from LocalStore.getInstance serves both requests of every row, not one per
        // row.
        this.apiClient = LocalStore.getInstance(context);
        this.keyword = keyword;

        this.progressBuilder = new LoadingDialog(context);
        this.loadingDialog = this.progressBuilder.create();
    }

    @Override
    public int getItemCount() {
        // One row per map, so an empty list shows no rows.
        return this.results.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        HashMap<String, String> result = this.results.get(position);

        // The cast holds because onCreateViewHolder only ever creates SentenceHolder.
        final SentenceHolder sentenceHolder = (SentenceHolder) viewHolder;
        sentenceHolder.titleText.setText(result.get("judul"));
        // For halaman "12" the label reads the page string, then " : 12".
        sentenceHolder.authorText.setText(this.context.getString(R.string.page) + " : " + result.get("halaman"));
        sentenceHolder.contentText.setText(result.get("hal_txt"));

        // The cover is fitted and centre-cropped to the image view, then passed through
        // ImageTransform before it is shown.
        com.squareup.picasso.RequestCreator requestCreator = Picasso.get().load(result.get("cover"));
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.transform(new ImageTransform(22, 0));
        requestCreator.into(sentenceHolder.coverImage);

        final String contentId = result.get("id");
        // Parsed at bind time, so a missing or non-numeric hal_idx throws NumberFormatException
        // while binding, before any tap. The value is captured with contentId for the click
        // handler.
        final int pageIndex = Integer.valueOf(result.get("hal_idx"));
        sentenceHolder.readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting a parallel request chain
                // for this row; only onCompleted turns it back on.
                sentenceHolder.readButton.setEnabled(false);
                loadingDialog.show();

                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_konten", contentId);
                FormBody body = builder.build();

                // Load the content details first, then request a reading session
                apiClient.postBody("https://books.example/api/wl/detailKonten", body, new LocalStore.ApiCallback() {
                        @Override
                        public void onAuthError(JSONObject result) {
                            // On an auth error the button is not re-enabled here and
                            // broadcastLogout is sent instead.
                            apiClient.broadcastLogout();
                        }

                        @Override
                        public void onCompleted(JSONObject result) {
                            sentenceHolder.readButton.setEnabled(true);

                            try {
                                int code = result.getInt("code");
                                if (code == 200) {
                                    String data = result.getJSONObject("data").toString();
                                    // The data object is flattened to a string so openReader can
                                    // put it in an Intent extra.
                                    openReader(data, contentId, pageIndex);

                                } else if (code == 401) {
                                    // A 401 code inside a completed response shows the network
                                    // error text rather than logging out. Any other non-200 code
                                    // shows the server's msg field.
                                    Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // A response missing code, data or msg is printed and dropped,
                                // with no message to the user.
                                e.printStackTrace();
                            }
                        }
                }, loadingDialog);

            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View itemView = layoutInflater.inflate(R.layout.sentence_search_item, viewGroup, false);

        return new SentenceHolder(itemView);
    }

    public class SentenceHolder extends RecyclerView.ViewHolder {
        public TextView contentText, authorText, titleText;
        public ImageView coverImage;
        public Button readButton;

        public SentenceHolder(@NonNull View itemView) {
            super(itemView);

            this.contentText = itemView.findViewById(R.id.bookContent);
            this.coverImage = itemView.findViewById(R.id.bookCover);
            this.authorText = itemView.findViewById(R.id.bookAuthor);
            this.titleText = itemView.findViewById(R.id.bookTitle);
            this.readButton = itemView.findViewById(R.id.btnRead);
        }
    }

    public final void openReader(String data, String contentId, int pageIndex) {
        // Shown again because this is a second request, separate from the detailKonten call that
        // led here.
        this.loadingDialog.show();

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);
        FormBody body = builder.build();

        this.apiClient.postBody("https://books.example/api/wl/requestBaca", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                apiClient.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {

                try {
                    int code = result.getInt("code");
                    // Only a 200 here opens Reader; the whole second response goes along as the
                    // result extra, next to the detailKonten data.
                    if (code == 200) {
                        String resultString = result.toString();
                        Intent intent = new Intent(context, Reader.class);
                        intent.putExtra("result", resultString);
                        intent.putExtra("data", data);
                        intent.putExtra("search_mode", true);
                        intent.putExtra("keyword", keyword);
                        // Carries the hal_idx value bound for this row, so Reader receives the
                        // page of the hit.
                        intent.putExtra("page_idx", pageIndex);

                        context.startActivity(intent);
                    } else if (code == 401) {
                        Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this.loadingDialog);
    }
}
