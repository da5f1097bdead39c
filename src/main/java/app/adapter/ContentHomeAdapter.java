/*
 * Binds home-screen content cards from string maps and opens ContentDetail for the tapped item.
 * Title, author, cover and stock are each set only when their key exists in the row's map, so a
 * missing key leaves that view showing whatever it was last bound to. The stock line switches
 * between an available count in the normal colour and an out-of-stock label in the warning colour.
 * Tapping a card starts ContentDetail with the row's id_konten as the "id" extra.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ImageTransform;
import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.ContentDetail;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public ContentHomeAdapter(ArrayList<HashMap<String, String>> items, Context context)
    {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> data = this.items.get(position);
        ContentHomeAdapter.ContentHomeHolder h = (ContentHomeAdapter.ContentHomeHolder) holder;
        // The id is read unconditionally, so every card gets a click target even when the optional
        // keys are absent.
        String id = data.get("id_konten");

        if (data.containsKey("judul")) {
            h.title.setText(data.get("judul"));
        }

        if (data.containsKey("penulis")) {
            h.author.setText(data.get("penulis"));
        }

        if(data.containsKey("img_file")) {
            RequestCreator request = Picasso.get().load(data.get("img_file"));
            request.fit();
            request.centerCrop();
            request.transform(new ImageTransform(22, 0));
            request.into(h.cover);
        }

        if (data.containsKey("stok")) {
            // Stock is compared as text, so only the exact string "0" counts as out of stock; e.g.
            // stok "3" with qty "5" shows "<available> 3 / 5".
            if(!data.get("stok").equals("0")) {
                String stockText = context.getString(R.string.available) + " " + data.get("stok")+" / "+data.get("qty");
                h.stock.setText(stockText);
                // The in-stock branch resets the colour, so a recycled card loses the warning.
                h.stock.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            } else {
                h.stock.setText(context.getString(R.string.out_of_stock));
                // The warning colour marks the out-of-stock label.
                h.stock.setTextColor(ContextCompat.getColor(context, R.color.colorWarning));
            }
        }

        // The anonymous listener captures this row's id and the adapter's context at bind time.
        h.container.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, ContentDetail.class);
                intent.putExtra("id", id);
                context.startActivity(intent);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.content_home_item, parent, false);
        return new ContentHomeAdapter.ContentHomeHolder(view);
    }

    /**
     * Caches the card's views once per inflated layout; container is the view that receives the
     * tap.
     */
    public class ContentHomeHolder extends RecyclerView.ViewHolder
    {
        public ImageView cover;
        public TextView title, author, stock;
        public RelativeLayout container;

        public ContentHomeHolder(@NonNull View itemView)
        {
            super(itemView);
            this.cover  = itemView.findViewById(R.id.bookCover);
            this.title  = itemView.findViewById(R.id.bookTitle);
            this.author = itemView.findViewById(R.id.bookAuthor);
            this.stock  = itemView.findViewById(R.id.bookStock);
            this.container = itemView.findViewById(R.id.container);
        }
    }
}
