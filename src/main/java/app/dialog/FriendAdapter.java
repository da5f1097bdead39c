/*
 * Binds friend rows from a list of string maps into the base adapter's view holders. Each row
 * shows the "nama" and "aplikasi" values and loads the "url" image. Tapping the row's choose view
 * reports the "id_friend" value to an OnFriendChosenListener. Rows and their count come from the
 * inherited data list.
 */
package app.dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import com.squareup.picasso.Picasso;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendAdapter extends BaseListAdapter {
    public interface OnFriendChosenListener {
        void onChoose(String id);
    }

    public OnFriendChosenListener listener;

    public FriendAdapter(ArrayList<HashMap<String, String>> data,
                         Context context,
                         OnFriendChosenListener listener) {
        super(data, context);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Map keys are read by exact name; a missing key gives null, which is passed on as is.
        HashMap<String,String> raw = data.get(position);
        final String qr = raw.get("qr");
        final String nama = raw.get("nama");
        final String gender = raw.get("gender");
        final String profil = raw.get("url");
        final String aplikasi = raw.get("aplikasi");
        final String id = raw.get("id_friend");

        // The cast requires the holder to be a BaseListAdapter.ViewHolder; any other type throws
        // ClassCastException.
        final BaseListAdapter.ViewHolder item = (BaseListAdapter.ViewHolder) holder;

        item.nameView.setText(nama);
        item.appView.setText(aplikasi);

        // The launcher icon is shown while the image loads and stays in place if the load fails.
        Picasso.get()
                .load(profil)
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(item.imageView);

        // The click handler captures this row's id, and it is reattached on each bind so a
        // recycled row reports its current friend. The listener must not be null.
        item.chooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onChoose(id);
            }
        });
    }
}
