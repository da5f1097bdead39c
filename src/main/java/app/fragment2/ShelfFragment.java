/*
 * Keeps the user's loans in items, which backs BookshelfAdapter, and refills them from listPinjam
 * whenever the tab resumes or a BROADCAST_SHELF local broadcast arrives while the view exists.
 * Returning a book goes the other way: the adapter calls onReturnBook, which posts the loan id to
 * returnPinjam and, on code 200, removes that one row without a reload. Both requests pass auth
 * failures to broadcastLogout. After a successful reply, both show emptyText only when items ends
 * up empty.
 */
package app.fragment2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BookshelfAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shelf tab of Main: the user's loans in BookshelfAdapter, reloaded when it shows and on BROADCAST_SHELF. As the
 * adapter's BookshelfCallback it returns a loan to the server and drops its row.
 */
public class ShelfFragment extends Fragment implements BookshelfAdapter.BookshelfCallback {

    /**
     * Set in onCreate from getContext(), so it is null before then; every later toast and view
     * setup uses it.
     */
    public Context context;
    public LocalStore api;
    public RecyclerView shelfList;
    public TextView emptyText;
    /**
     * The one list shown: it is cleared, filled and trimmed but never reassigned, so it stays the
     * list handed to the adapter's constructor.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public BookshelfAdapter adapter;

    /**
     * Reloads the whole list on each broadcast. It is registered only between onViewCreated and
     * onDestroyView, the span in which the adapter and emptyText it writes to exist.
     */
    public BroadcastReceiver shelfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadShelf();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = LocalStore.getInstance(context = getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shelf_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shelfList = view.findViewById(R.id.shelfList);
        emptyText = view.findViewById(R.id.emptyText);

        adapter = new BookshelfAdapter(items, context, this);
        shelfList.setLayoutManager(new LinearLayoutManager(context));
        shelfList.setAdapter(adapter);
        shelfList.addItemDecoration(new LinearSpacingDecoration(8, 0));

        LocalBroadcastManager.getInstance(context).registerReceiver(shelfReceiver, new IntentFilter("BROADCAST_SHELF"));
    }

    /** Loads whenever the tab shows, so each row carries the loan's current annotation file. */
    @Override
    public void onResume() {
        super.onResume();
        loadShelf();
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so broadcasts stop reaching this fragment
        // once its view and list are gone.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(shelfReceiver);
        super.onDestroyView();
    }

    public final void loadShelf() {
        // The third argument is null, while onReturnBook passes the adapter's loading dialog in
        // that place.
        api.postForm("https://bookapp.example/api/wl/listPinjam", new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    if(result.getInt("code") == 200) {
                        // On 200 the list is cleared before the data array is appended, so a
                        // reload replaces the rows instead of adding to them; any other code
                        // leaves the old rows and only shows the server's msg.
                        items.clear();
                        api.jsonArrayToList(items, result.getJSONArray("data"));
                        adapter.notifyDataSetChanged();
                        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public void onReturnBook(String id, final int position) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_pinjam", id);
        FormBody body = builder.build();

        // The adapter's own loading dialog is shown here and handed to postBody with the request.
        adapter.loadingDialog.show();
        api.postBody("https://bookapp.example/api/wl/returnPinjam", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    // The server's msg is shown for success and failure alike; only code 200
                    // removes the row.
                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    if(result.getInt("code") == 200) {
                        items.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rebinds the rows from the removed position onward so they take their new
                        // indexes: removing row 2 of 5 turns the old rows 3 and 4 into rows 2 and
                        // 3.
                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, adapter.loadingDialog);
    }
}
