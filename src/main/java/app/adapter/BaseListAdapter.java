/*
 * Binds a list of string maps to partner rows: each row shows the map's "nama" and "aplikasi"
 * values as text and loads its "url" value into the image. onCreateViewHolder inflates
 * partner_item and looks up the row's views once in ViewHolder. onBindViewHolder then refills
 * those views for whichever position a recycled row now shows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists reading partners with their name, app and photo. FriendAdapter reuses the rows and wires
 * chooseView.
 */
public class BaseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Read by position on every bind. The adapter keeps the caller's list itself, not a copy, so
     * changes to it show once the caller notifies the adapter.
     */
    public ArrayList<HashMap<String, String>> data;
    public Context context;

    public BaseListAdapter(ArrayList<HashMap<String, String>> data, Context context)
    {
        this.data = data;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> raw = data.get(position);

        // The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
        BaseListAdapter.ViewHolder item = (BaseListAdapter.ViewHolder) holder;

        item.nameView.setText(raw.get("nama"));
        item.appView.setText(raw.get("aplikasi"));

        // Each bind starts a new load into the same ImageView. fit and centerCrop scale the
        // picture to the view's measured size, and the launcher icon stands in while loading and
        // when the load fails.
        Picasso.get()
                .load(raw.get("url"))
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(item.imageView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.partner_item, parent, false);
        return new BaseListAdapter.ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView nameView, appView;
        public ImageView imageView;
        public View chooseView;

        public ViewHolder(@NonNull View itemView)
        {
            super(itemView);
            this.nameView   = itemView.findViewById(R.id.partnerName);
            this.appView    = itemView.findViewById(R.id.partnerApp);
            this.imageView  = itemView.findViewById(R.id.partnerImage);
            this.chooseView = itemView.findViewById(R.id.partnerItem);
        }
    }
}
