/*
 * Shows a ranked list of readers, one row per map, each with a name, a book count, a duration and
 * a circular photo loaded through Picasso. onCreateViewHolder inflates top_reader_item into a
 * TopReaderHolder, and onBindViewHolder copies the map's values into it. The list given to the
 * constructor is kept as given and read directly on each bind.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TopReaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each map is read by the keys nama, jumlah_konten, durasi and photo.
     */
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public TopReaderAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        HashMap<String, String> item = this.items.get(position);
        // The cast holds because onCreateViewHolder only creates TopReaderHolder.
        TopReaderHolder topReaderHolder = (TopReaderHolder) viewHolder;

        topReaderHolder.fullName.setText(item.get("nama"));
        // For jumlah_konten "7" this reads "7", a space, then the books string. A missing key puts
        // the text "null" in front instead.
        topReaderHolder.totalBooks.setText(item.get("jumlah_konten") + " " + context.getString(R.string.books));
        // Shown exactly as the server string, with no formatting of the duration.
        topReaderHolder.totalDuration.setText(item.get("durasi"));

        com.squareup.picasso.RequestCreator requestCreator = Picasso.get().load(item.get("photo"));
        // fit with centerCrop scales the photo to the view's measured size and crops whatever
        // overflows.
        requestCreator.fit();
        requestCreator.centerCrop();
        requestCreator.into(topReaderHolder.userImage);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View itemView = layoutInflater.inflate(R.layout.top_reader_item, viewGroup, false);

        return new TopReaderHolder(itemView);
    }

    public class TopReaderHolder extends RecyclerView.ViewHolder {
        public TextView fullName, totalDuration, totalBooks;
        public CircleImageView userImage;

        public TopReaderHolder(@NonNull View itemView) {
            super(itemView);

            this.userImage = itemView.findViewById(R.id.userImage);
            this.fullName = itemView.findViewById(R.id.fullname);
            this.totalDuration = itemView.findViewById(R.id.totalDuration);
            this.totalBooks = itemView.findViewById(R.id.totalBooks);
        }
    }
}
