/*
 * Shows one book's cover, title, author and publisher from intent extras, above a list of its
 * quotes parsed from the "data" JSON array extra. onCreate binds the header first and then
 * replaces the action bar title with a custom view. It then fills items from the array, hands them
 * with five book fields to QuoteAdapter, and shows the quote count in bookStock.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.adapter.LinearSpacingDecoration;
import app.kit.base.adapter.QuoteAdapter;
import app.api.ImageTransform;
import app.api.LocalStore;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class Quotes extends AppCompatActivity {
    public Context context = this;
    public LocalStore api;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public View bookLayout;
    public ImageView bookCover;
    public TextView bookTitle, bookAuthor, bookPublisher, bookStock;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public QuoteAdapter adapter;

    /**
     * setDisplayOptions replaces every display flag with DISPLAY_SHOW_CUSTOM, which hides the
     * default title in favour of the header view. Home-as-up must be enabled after that call, or
     * the call would clear the flag.
     */
    public final void setupActionBar() {
        TextView header = new TextView(this);
        header.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        header.setText(getString(R.string.my_quotes_detail));
        header.setTextColor(ContextCompat.getColor(context, R.color.colorCloud));

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(header);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after setContentView. Picasso's fit() waits until bookCover is measured and resizes
     * the image to it, and centerCrop fills the view. into() comes last, after the text fields are
     * set.
     */
    public final void bindBookDetails() {
        bookLayout = findViewById(R.id.bookLayout);
        bookCover = bookLayout.findViewById(R.id.bookCover);
        bookTitle = bookLayout.findViewById(R.id.bookTitle);
        bookAuthor = bookLayout.findViewById(R.id.bookAuthor);
        bookPublisher = bookLayout.findViewById(R.id.bookPublisher);
        bookStock = bookLayout.findViewById(R.id.bookStock);

        recyclerView = findViewById(R.id.recyclerView);

        // data
        String stringTitle = getIntent().getStringExtra("title");
        String stringAuthor = getIntent().getStringExtra("author");
        String stringPublisher = getIntent().getStringExtra("publisher");

        // image
        RequestCreator builderImage = Picasso.get()
                .load(getIntent().getStringExtra("img_file"));
        builderImage.fit();
        builderImage.centerCrop();
        builderImage.transform(new ImageTransform(22, 0));


        bookTitle.setText(stringTitle);
        bookAuthor.setText(stringAuthor);
        bookPublisher.setText(stringPublisher);
        builderImage.into(bookCover);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quotes);

        api = LocalStore.getInstance(context);

        bindBookDetails();
        setupActionBar();

        try {
            // A malformed array lands in the catch, which only logs. The count text then stays as
            // the layout set it, and the list has no adapter.
            JSONArray multiQuotes = new JSONArray(getIntent().getStringExtra("data"));

            // An empty array gets no adapter or layout manager and only shows a count of 0.
            if (multiQuotes.length() > 0) {
                api.jsonArrayToList(items, multiQuotes);
                layoutManager = new LinearLayoutManager(context);

                // The adapter gets five book fields, including isbn and year, although the header
                // shows only three of them.
                HashMap<String, String> bookData = new HashMap<>();

                bookData.put("title", getIntent().getStringExtra("title"));
                bookData.put("publisher", getIntent().getStringExtra("publisher"));
                bookData.put("isbn", getIntent().getStringExtra("isbn"));
                bookData.put("author", getIntent().getStringExtra("author"));
                bookData.put("year", getIntent().getStringExtra("year"));

                adapter = new QuoteAdapter(items, context, bookData);

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(adapter);
                recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));

                // The count is the array length, so three quotes show "3 " followed by the quotes
                // string.
                bookStock.setText(String.valueOf(multiQuotes.length())+" "+getString(R.string.quotes));
            } else {
                bookStock.setText("0 "+getString(R.string.quotes));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Returns true for every item. Only the up arrow has an action, which is to close the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
