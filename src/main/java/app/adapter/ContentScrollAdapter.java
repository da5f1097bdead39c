/*
 * Binds content items into content_scroll_item cards held by ContentScrollHolder and opens
 * ContentDetail on tap. The cover comes from img_file when it contains "https", otherwise from
 * cover_file if that key exists. Stock is parsed as a number to choose between an available count
 * and an out-of-stock label. ContentScrollPriceAdapter extends this class and reuses its list,
 * context, layout and session.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ImageTransform;
import app.api.LocalStore;
import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.ContentDetail;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContentScrollAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    /**
     * Not read in this class; the price subclass uses it to post cart requests.
     */
    public LocalStore session;

    public ContentScrollAdapter(ArrayList<HashMap<String, String>> items, Context context)
    {
        this.items = items;
        this.context = context;

        session = LocalStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> data = this.items.get(position);
        ContentScrollHolder h = (ContentScrollHolder) holder;

        String title  = data.get("judul");
        String author = data.get("penulis");
        String publisher = data.get("penerbit");
        String image = data.get("img_file");
        String id = data.get("id_konten");

        h.title.setText(title);
        h.author.setText(author);
        h.publisher.setText(publisher);

        // img_file must be present, since contains is called on it; when it lacks "https" and
        // there is no cover_file, the cover keeps the image it was last bound to.
        if(image.contains("https")) {
            RequestCreator request = Picasso.get().load(image);
            request.fit();
            request.centerCrop();
            request.transform(new ImageTransform(22, 0));
            request.into(h.cover);
        } else if(data.containsKey("cover_file")) {
            RequestCreator request = Picasso.get().load(data.get("cover_file"));
            request.fit();
            request.centerCrop();
            request.transform(new ImageTransform(22, 0));
            request.into(h.cover);
        }

        // stok must be an integer string, because Integer.valueOf throws NumberFormatException
        // otherwise; unlike the text check in the home adapter, any value at or below 0, e.g.
        // "-1", shows out of stock.
        int stok = Integer.valueOf(data.get("stok"));
        if(stok > 0) {
            String stockText = context.getString(R.string.available) + " " + data.get("stok") + " / " + data.get("qty");
            h.stock.setText(stockText);
        } else {
            h.stock.setText(context.getString(R.string.out_of_stock));
        }

        // Opens ContentDetail with id_konten passed as the "id" extra.
        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        View view = LayoutInflater.from(this.context).inflate(R.layout.content_scroll_item, parent, false);
        return new ContentScrollHolder(view);
    }
}
