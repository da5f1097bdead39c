/*
 * Shows the cart's rows, each a map of string fields, in the cart_item layout and lets the user
 * delete a row from the server-side cart. A delete click posts the row's id_konten through the
 * shared LocalStore session while the adapter's single loading dialog is shown, and that dialog is
 * also passed to postBody. On a 200 reply the callback removes the row from items, rebinds the
 * list and sends a local BROADCAST_CART broadcast. It then tells the hosting DonationCart activity
 * either the new total or that the cart is empty, so the adapter's context must be a DonationCart
 * or the success path fails with a ClassCastException.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ImageTransform;
import app.api.LocalStore;
import app.dialog.LoadingDialog;
import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.DonationCart;
import id.weldelin.kbk26685c8.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The caller's list object is kept as the data set, so a removal made by the delete callback
     * is also visible to whoever passed it in.
     */
    public ArrayList<HashMap<String, String>> items;
    /**
     * One loading dialog is built in the constructor and reused for every delete request: onClick
     * shows it and hands it to postBody each time.
     */
    public LoadingDialog dialogBuilder;
    public AlertDialog dialog;
    public Context context;
    public LocalStore session;

    public CartAdapter(ArrayList<HashMap<String, String>> items, Context context)
    {
        this.items = items;
        this.context = context;

        dialogBuilder = new LoadingDialog(context);
        dialog = dialogBuilder.create();

        session = LocalStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> data = this.items.get(position);
        String contentId = data.get("id_konten");
        String title     = data.get("judul");
        String author    = data.get("penulis");
        String publisher = data.get("penerbit");
        String price     = data.get("harga_desimal");
        String quantity  = data.get("qty");
        String cover     = data.get("img_file");

        CartAdapter.CartHolder h = (CartAdapter.CartHolder) holder;

        h.title.setText(title);
        h.author.setText(author);
        h.publisher.setText(publisher);
        // Shows the quantity label, a colon and the raw qty string, e.g. qty "2" gives "<quantity>
        // : 2".
        h.quantity.setText(context.getString(R.string.quantity)+" : "+quantity);
        h.price.setText(price);

        RequestCreator request = Picasso.get().load(cover);
        request.fit();
        request.centerCrop();
        request.transform(new ImageTransform(22, 0));
        request.into(h.cover);

        // The listener captures the position at bind time; notifyDataSetChanged after a deletion
        // rebinds the visible rows, which gives them listeners with their new positions.
        h.btnDelete.setOnClickListener(new DeleteClickListener(this, contentId, position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.cart_item, parent, false);
        return new CartAdapter.CartHolder(view);
    }

    public class CartHolder extends RecyclerView.ViewHolder
    {
        public ImageView cover;
        public TextView title, author, publisher, price, quantity;
        public ImageButton btnDelete;

        public CartHolder(@NonNull View itemView)
        {
            super(itemView);
            this.cover  = itemView.findViewById(R.id.bookCover);
            this.title  = itemView.findViewById(R.id.bookTitle);
            this.author = itemView.findViewById(R.id.bookAuthor);
            this.publisher = itemView.findViewById(R.id.bookPublisher);
            this.price    = itemView.findViewById(R.id.bookPrice);
            ConstraintLayout container = itemView.findViewById(R.id.container);
            this.quantity = itemView.findViewById(R.id.quantity);
            this.btnDelete = itemView.findViewById(R.id.btnDelete);
        }
    }

    /**
     * Static nested listener that holds the adapter, row id and bound position explicitly; the
     * result callback reads them back through its listener field.
     */
    static class DeleteClickListener implements View.OnClickListener
    {
        private final CartAdapter adapter;
        private final String contentId;
        private final int position;

        DeleteClickListener
        (
                CartAdapter adapter,
                String contentId,
                int position
        )
        {
            this.adapter = adapter;
            this.contentId = contentId;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // The dialog is shown before the request is built, and the same dialog object goes to
            // postBody below.
            adapter.dialog.show();
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("id_konten", contentId);
            FormBody formBody = formBuilder.build();

            this.adapter.session.postBody("https://library.example/api/wl/deleteTroli", formBody, new DeleteCallback(this), this.adapter.dialog);
        }

        static class DeleteCallback implements LocalStore.ApiCallback
        {
            private final DeleteClickListener listener;

            DeleteCallback(DeleteClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCompleted(JSONObject response) {
                try {
                    Log.d("LIBRARY_APP", response.toString());
                    if (response.getInt("code") == 200) {
                        // Removes by the index captured at bind, then notifies so the list and the
                        // later positions are rebound.
                        this.listener.adapter.items.remove(this.listener.position);
                        this.listener.adapter.notifyDataSetChanged();

                        Intent intent = new Intent("BROADCAST_CART");

                        LocalBroadcastManager
                                .getInstance(this.listener.adapter.context)
                                .sendBroadcast(intent);

                        // Checked after removal: e.g. deleting the only row leaves size 0, so the
                        // empty cart is shown and total is never read.
                        if(this.listener.adapter.items.size() > 0) {
                            // total is read only on this branch, so a reply without it throws a
                            // JSONException that is caught below, after the row has already been
                            // removed.
                            int total = response.getInt("total");
                            DonationCart activity = (DonationCart) this.listener.adapter.context;
                            activity.updateTotal(total);
                        } else {
                            DonationCart activity = (DonationCart) this.listener.adapter.context;
                            activity.showEmptyCart();
                        }
                    } else {
                        // Any code other than 200 leaves the list unchanged and shows the server's
                        // msg.
                        Toast.makeText(this.listener.adapter.context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply without code, or a failing reply without msg, ends here with only a
                    // stack trace.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject response) {
                // Auth failures leave the list untouched; the session broadcasts a logout instead.
                listener.adapter.session.broadcastLogout();
            }
        }
    }
}
