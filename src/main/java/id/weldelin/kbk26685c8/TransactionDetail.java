/*
 * Shows one order. onCreate takes the order id from the opening link's "id" query parameter, and
 * loadOrder posts it to detailPO. On a 200 reply, showOrder reuses TransactionAdapter's holder and
 * binding on this screen's container, so the header matches the list row, then lists the books in
 * one text view. Other codes show the error layout with a retry that repeats the same request.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.adapter.TransactionAdapter;
import app.api.LocalStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order, opened by TransactionAdapter's link bookapp://po_detail?id=<id>: its number, date,
 * type, status, books and amounts from detailPO.
 */
public class TransactionDetail extends AppCompatActivity {
    public Context context = this;
    public LocalStore api;
    public String orderId;
    public View loadingLayout, connectionErrorLayout;
    public TransactionAdapter.TransactionViewHolder order;
    public TextView booksText, errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_detail);

        api = LocalStore.getInstance(context);
        // getQueryParameter gives null when the link has no "id".
        orderId = getIntent().getData().getQueryParameter("id");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.label_transaction_detail));

        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        errorText = connectionErrorLayout.findViewById(R.id.errorText);
        booksText = findViewById(R.id.books);

        loadOrder();
    }

    public final void loadOrder() {
        loadingLayout.setVisibility(View.VISIBLE);
        connectionErrorLayout.setVisibility(View.GONE);

        FormBody.Builder builder = new FormBody.Builder();
        // The order id from the link is the only field sent.
        builder.add("id_po", orderId);

        api.postBody("https://library.example/api/wl/detailPO", builder.build(), new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // Hidden before parsing, so a parse failure does not leave the spinner showing.
                loadingLayout.setVisibility(View.GONE);
                try {
                    if (result.getInt("code") == 200) {
                        showOrder(result.getJSONObject("data"));
                    } else {
                        // For codes other than 404, errorText keeps whatever it already shows.
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        // An unknown order: the server's message in place of the network error.
                        if (result.getInt("code") == 404) {
                            errorText.setText(result.getString("msg"));
                        }
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        // setOnClickListener replaces any earlier retry listener, so repeated
                        // failures still trigger one request per tap.
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadOrder();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Fills the order's fields the way TransactionAdapter fills its row, then one line per book.
     */
    public final void showOrder(JSONObject data) throws JSONException {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The order object is wrapped in a one-element array, so jsonArrayToList builds the single
        // row map the adapter reads at position 0.
        api.jsonArrayToList(rows, new JSONArray().put(data));
        TransactionAdapter adapter = new TransactionAdapter(rows, context);
        // The inner holder is built with this adapter as its outer instance. It wraps the
        // container already in this layout instead of an inflated row, so that layout must carry
        // the child ids the holder looks up.
        order = adapter.new TransactionViewHolder(findViewById(R.id.container));
        // Calling onBindViewHolder with position 0 directly fills the header without a
        // RecyclerView.
        adapter.onBindViewHolder(order, 0);
        // The row's link leads to this screen.
        order.container.setOnClickListener(null);

        DecimalFormat formatCurrency = new DecimalFormat("#,###,###");
        StringBuilder books = new StringBuilder();
        // If buku is missing, getJSONArray throws to loadOrder's catch after the header has
        // already been bound.
        JSONArray items = data.getJSONArray("buku");
        for (int i = 0; i < items.length(); i++) {
            JSONObject book = items.getJSONObject(i);
            // Each book adds one line from transaction_book with its judul, its qty and its harga,
            // with harga grouped, e.g. 45000 as 45,000 where the separator is a comma.
            books.append(getString(R.string.transaction_book, book.getString("judul"), book.getInt("qty"),
                    formatCurrency.format(book.getInt("harga")))).append('\n');
        }
        // trim drops the trailing newline after the last book. With no books the text is empty.
        booksText.setText(books.toString().trim());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
