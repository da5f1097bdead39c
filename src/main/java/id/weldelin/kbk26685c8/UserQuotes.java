/*
 * Changes UserReadHistory's screen by overriding listUrl and createAdapter. This swaps the
 * endpoint for listQuote and swaps in a ContentScrollAdapter whose rows show a quote count and
 * open Quotes. items and context are inherited from the parent.
 */
package id.weldelin.kbk26685c8;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContentScrollAdapter;
import app.adapter.ContentScrollHolder;

import java.util.HashMap;

/**
 * The books the user has quoted from, paged like the read history; a book opens its quotes in
 * Quotes.
 */
public class UserQuotes extends UserReadHistory {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so it replaces any title set there.
        setTitle(getString(R.string.label_quotes));
    }

    @Override
    public String listUrl() {
        return "https://library.example/api/wl/listQuote";
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ContentScrollAdapter(items, context) {
            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // The base binding runs first, then the stock view is reused for the quote count
                // and the row's click listener is replaced.
                super.onBindViewHolder(holder, position);
                HashMap<String, String> data = items.get(position);
                ContentScrollHolder h = (ContentScrollHolder) holder;

                // For example, a jumlah_kutipan of "3" gives "3 " followed by the quotes string. A
                // missing key shows "null".
                h.stock.setText(data.get("jumlah_kutipan") + " " + getString(R.string.quotes));
                h.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, Quotes.class);
                        intent.putExtra("title", data.get("judul"));
                        intent.putExtra("author", data.get("penulis"));
                        intent.putExtra("publisher", data.get("penerbit"));
                        intent.putExtra("year", data.get("tahun_terbit"));
                        intent.putExtra("isbn", data.get("isbn"));
                        intent.putExtra("img_file", data.get("img_file"));
                        // The book's kutipan value goes to Quotes as "data", and the other extras
                        // carry the book's details.
                        intent.putExtra("data", data.get("kutipan"));
                        startActivity(intent);
                    }
                });
            }
        };
    }
}
