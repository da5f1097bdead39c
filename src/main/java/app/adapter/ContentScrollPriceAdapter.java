/*
 * Reuses the scroll card layout to offer items for the cart: each card shows a price in its stock
 * field, and tapping it opens a DonationDialog for that item. When the dialog reports a cart
 * choice, a new loading dialog is shown and the item's id is posted with qty 1 through the session
 * inherited from ContentScrollAdapter. A 200 reply shows a toast, relabels the tapped card's stock
 * field and sends a BROADCAST_CART local broadcast; other codes show the server's msg. Each nested
 * callback reaches the adapter and holder through the chain of listener fields it was built with.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import app.api.ImageTransform;
import app.api.LocalStore;
import app.dialog.DonationDialog;
import app.dialog.LoadingDialog;
import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

public class ContentScrollPriceAdapter extends ContentScrollAdapter
{
    public ContentScrollPriceAdapter(ArrayList<HashMap<String, String>> items, Context context)
    {
        super(items, context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Replaces the parent's bind entirely: the id comes from the "id" key rather than
        // id_konten, no stock is parsed, and there is no cover_file fallback.
        HashMap<String, String> data = this.items.get(position);
        ContentScrollHolder h = (ContentScrollHolder) holder;

        String title  = data.get("judul");
        String author = data.get("penulis");
        String publisher = data.get("penerbit");
        String image = data.get("img_file");
        String id = data.get("id");

        h.title.setText(title);
        h.author.setText(author);
        h.publisher.setText(publisher);

        // img_file must be present; if it doesn't contain "https", the cover keeps whatever image
        // the holder showed last.
        if(image.contains("https")) {
            RequestCreator request = Picasso.get().load(image);
            request.fit();
            request.centerCrop();
            request.transform(new ImageTransform(22, 0));
            request.into(h.cover);
        }

        // Each bind writes the price here again, so the added-to-cart label set by the result
        // callback lasts only until this row is rebound.
        h.stock.setText(data.get("harga_desimal"));
        // The holder is captured with the row's fields so the result callback can relabel this
        // same card.
        h.container.setOnClickListener(new AddToCartClickListener(this, h, id, title, author, publisher, image));
    }

    static class AddToCartClickListener implements View.OnClickListener
    {
        private final ContentScrollPriceAdapter adapter;
        private final ContentScrollHolder holder;
        private final String id;
        private final String title;
        private final String author;
        private final String publisher;
        private final String image;

        AddToCartClickListener
        (
                ContentScrollPriceAdapter adapter,
                ContentScrollHolder holder,
                String id,
                String title,
                String author,
                String publisher,
                String image
        )
        {
            this.adapter = adapter;
            this.holder = holder;

            this.id = id;
            this.title = title;
            this.author = author;
            this.publisher = publisher;
            this.image = image;
        }

        @Override
        public void onClick(View v)
        {
            // A fresh dialog is built for each tap and filled from the values captured at bind
            // time.
            DonationDialog dialogBuilder = new DonationDialog
            (this.adapter.context,
             new AddToCartDialogCallback(this)
            );

            dialogBuilder.setBookId(id);
            dialogBuilder.setTitle(title);
            dialogBuilder.setAuthor(author);
            dialogBuilder.setPublisher(publisher);
            dialogBuilder.setCover(image);

            dialogBuilder.create().show();
        }

        static class AddToCartDialogCallback implements DonationDialog.OnCartListener
        {
            private final AddToCartClickListener listener;

            AddToCartDialogCallback(AddToCartClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onCart(String id)
            {
                // Each request gets its own loading dialog, which is passed to postBody together
                // with the result callback.
                LoadingDialog dialogBuilder = new LoadingDialog(this.listener.adapter.context);
                AlertDialog loadingDialog = dialogBuilder.create();
                loadingDialog.show();

                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("id_konten", id);
                formBuilder.add("qty", "1");
                FormBody formBody = formBuilder.build();

                this.listener.adapter.session.postBody("https://library.example/api/wl/setTroli2", formBody, new AddToCartResultCallback(this), loadingDialog);
            }

            static class AddToCartResultCallback implements LocalStore.ApiCallback
            {
                private final AddToCartDialogCallback callback;

                AddToCartResultCallback(AddToCartDialogCallback callback) {
                    this.callback = callback;
                }

                @Override
                public void onCompleted(JSONObject response)
                {
                    try {
                        if(response.getInt("code") == 200) {
                            Context context = this.callback.listener.adapter.context;
                            Toast.makeText(context, context.getString(R.string.added_to_cart), Toast.LENGTH_SHORT).show();
                            // Replaces the price text on the tapped card with the added-to-cart
                            // label.
                            this.callback.listener.holder.stock.setText(this.callback.listener.adapter.context.getString(R.string.added_to_cart));

                            // Uses the same action that CartAdapter sends after a delete, so
                            // receivers registered for it are told about adds and deletes alike.
                            Intent intent = new Intent("BROADCAST_CART");
                            LocalBroadcastManager
                                    .getInstance(this.callback.listener.adapter.context)
                                    .sendBroadcast(intent);

                        } else {
                            Toast.makeText(this.callback.listener.adapter.context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A reply without code, or a failing reply without msg, ends here with
                        // only a stack trace.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAuthError(JSONObject response)
                {
                    // Auth failures broadcast a logout through the session.
                    callback.listener.adapter.session.broadcastLogout();
                }
            }
        }
    }
}
