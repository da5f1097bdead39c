/*
 * Shows readers from a list of string maps, each row with the "nama" text, the "image_url" picture
 * and a check box. The check box both reads and writes the row's map: binding sets it from
 * "selected", and ticking or clearing it stores "1" or "0" back into that same map. The caller
 * sees the choices by reading its own list afterwards.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Readers of the same book, each with a name, a photo and a check box bound to the row's
 * "selected" value ("1" or "0"), which the reader's invitation reads.
 */
public class ReaderListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list itself, not a copy; the check-box listener edits its maps in place.
     */
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public ReaderListAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Final so the listener created below can capture it, which means each listener writes
        // only to the map of the position it was bound for.
        final HashMap<String, String> item = this.items.get(position);
        ReaderHolder holder = (ReaderHolder) viewHolder;

        holder.fullName.setText(item.get("nama"));

        Picasso.get()
                .load(item.get("image_url"))
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(holder.userImage);

        // The listener is removed before the box is set, so binding a recycled row does not
        // rewrite the previous row's value.
        holder.checkBox.setOnCheckedChangeListener(null);
        // Any value other than "1" leaves the box unchecked, including a missing key; for example
        // "0" and null both show unchecked.
        holder.checkBox.setChecked("1".equals(item.get("selected")));
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Ticking and then clearing a row leaves its map holding "0". The adapter is not
                // notified, since the box already shows the new state.
                item.put("selected", checked ? "1" : "0");
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.reader_list_item, viewGroup, false);
        return new ReaderHolder(view);
    }

    public class ReaderHolder extends RecyclerView.ViewHolder {
        public TextView fullName;
        public CircleImageView userImage;
        public CheckBox checkBox;

        public ReaderHolder(@NonNull View itemView) {
            super(itemView);

            this.userImage = itemView.findViewById(R.id.imageProfile);
            this.fullName = itemView.findViewById(R.id.fullname);
            this.checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
