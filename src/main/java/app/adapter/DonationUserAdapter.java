/*
 * Lists donors from string maps, showing each donor's name, the number of copies given and a photo
 * loaded from url_photo. Rows are display-only, and no click handling is set.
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

import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DonationUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    public DonationUserAdapter(ArrayList<HashMap<String, String>> items, Context context)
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
        String fullname = data.get("nama");
        String copies   = data.get("qty");
        String photo    = data.get("photo");
        String imageUrl = data.get("url_photo");

        DonationUserAdapter.DonationUserHolder h = (DonationUserAdapter.DonationUserHolder) holder;

        h.name.setText(fullname);
        // Shows qty followed by the eksemplar string, e.g. qty "2" gives "2 <eksemplar>".
        h.copies.setText(copies+" "+context.getString(R.string.eksemplar));

        // "photo" must be present; the exact value "0" means no photo, and then the cover goes back
        // to the default image, so a recycled image can't persist.
        if(!photo.equals("0")) {
            // The image comes from url_photo; photo only decides whether a load happens.
            RequestCreator request = Picasso.get().load(imageUrl);
            request.fit();
            request.centerCrop();
            request.into(h.cover);
        } else {
            // Cancelling first keeps a load still pending for this recycled view from replacing
            // the default image when it finishes.
            Picasso.get().cancelRequest(h.cover);
            h.cover.setImageResource(R.mipmap.ic_launcher);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.donation_user_item, parent, false);
        return new DonationUserAdapter.DonationUserHolder(view);
    }

    public class DonationUserHolder extends RecyclerView.ViewHolder
    {
        public ImageView cover;
        public TextView name, copies;

        public DonationUserHolder(@NonNull View itemView)
        {
            super(itemView);
            this.cover  = itemView.findViewById(R.id.userImage);
            this.name   = itemView.findViewById(R.id.fullname);
            this.copies = itemView.findViewById(R.id.eksemplar);
        }
    }
}
