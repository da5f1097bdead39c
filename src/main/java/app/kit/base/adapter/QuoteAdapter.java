/*
 * Binds each quote map's "text" and "page" into a row and gives the row a click handler that
 * copies a citation to the system clipboard. The citation combines the row's text and page with
 * the "title", "author", "publisher", "year" and "isbn" entries of bookData, the single book map
 * shared by every row.
 */
package app.kit.base.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists one book's quotes with their pages; tapping a quote copies it with the book's citation
 * block, as the reader does when the text is copied.
 */
public class QuoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * Read only when a row is tapped, so changes made to this map before a tap show up in the
     * copied citation.
     */
    public HashMap<String, String> bookData;

    public QuoteAdapter(ArrayList<HashMap<String, String>> items, Context context, HashMap<String, String> bookData)
    {
        this.items = items;
        this.context = context;
        this.bookData = bookData;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> data = this.items.get(position);
        String text = data.get("text");
        String page = data.get("page");

        QuoteHolder h = (QuoteHolder) holder;
        h.text.setText(text);
        // The label string is joined straight to the page value with no separator added here, as
        // with every label in the copied text.
        h.page.setText(context.getString(R.string.book_page) + page);

        // The handler captures this binding's text and page, so a rebound holder copies the quote
        // it now shows.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Clip layout: the quote, a blank line, then one labelled line each for title,
                // page, the quote again, author, publisher, year and ISBN, with no trailing
                // newline. A missing bookData key is appended as "null" by string concatenation.
                ClipData clip = ClipData.newPlainText("Bookshelf", text +
                        "\n\n" + context.getString(R.string.book_title) + bookData.get("title") + "\n"
                        + context.getString(R.string.book_page) + page + "\n" + context.getString(R.string.book_text_copy) + text + "\n" +
                        context.getString(R.string.book_author) + bookData.get("author") + "\n" +
                        context.getString(R.string.book_publisher) + bookData.get("publisher") + "\n" +
                        context.getString(R.string.book_year) + bookData.get("year") + "\n" +
                        context.getString(R.string.book_isbn) + bookData.get("isbn"));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.quote_item, parent, false);
        return new QuoteHolder(view);
    }

    public class QuoteHolder extends RecyclerView.ViewHolder
    {
        public TextView text, page;

        public QuoteHolder(@NonNull View itemView)
        {
            super(itemView);
            this.text = itemView.findViewById(R.id.quoteText);
            this.page = itemView.findViewById(R.id.quotePage);
        }
    }
}
