/*
 * Lists the notifications kept on the device. loadNotifications copies api.getNotifications into
 * items, and InboxAdapter binds each map to a row. Tapping a row shows it in InboxDialog, records
 * it as read through the store, and changes the in-memory map so only that row rebinds without a
 * reload. recyclerView, swipeRefreshLayout, api and context are inherited from
 * BaseScrollingActivity, and super.onCreate runs before any of them is used.
 */
package id.weldelin.kbk26685c8;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.LinearSpacingDecoration;
import app.dialog.InboxDialog;

import id.weldelin.kbk26685c8.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * The notifications stored on this device for the user, newest first; tapping one opens it and
 * marks it read.
 */
public class Inbox extends BaseScrollingActivity {

    /**
     * Filled in place, because the adapter reads it directly for counts and binding.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public InboxAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();
        setTitle(getString(R.string.label_inbox));

        // The adapter must exist before loadNotifications, which calls notifyDataSetChanged on it.
        adapter = new InboxAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));

        loadNotifications();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because the reload reads local storage
                // synchronously on this thread.
                swipeRefreshLayout.setRefreshing(false);
                loadNotifications();
            }
        });
    }

    public final void loadNotifications() {
        // If getNotifications throws, the exception is only logged and the adapter is still
        // notified.
        items.clear();
        try {
            // getNotifications already orders them newest first.
            api.jsonArrayToList(items, api.getNotifications());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public class InboxAdapter extends RecyclerView.Adapter<InboxHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public InboxHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new InboxHolder(LayoutInflater.from(context).inflate(R.layout.inbox_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull InboxHolder h, int position) {
            HashMap<String, String> data = items.get(position);

            h.title.setText(data.get("title"));
            h.date.setText(data.get("date"));
            h.message.setText(data.get("message"));
            // Unread notifications are shown in bold.
            h.title.setTypeface(null, "0".equals(data.get("read")) ? Typeface.BOLD : Typeface.NORMAL);

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InboxDialog dialog = new InboxDialog(context);
                    // The dialog gets the same three fields the row shows.
                    dialog.setContent(data.get("title"), data.get("date"), data.get("message"));
                    dialog.create().show();

                    // Persists the read state first, then updates the bound map so the current row
                    // and any later reload agree.
                    api.markNotificationRead(data.get("id"));
                    data.put("read", "1");
                    // The holder's position is read at click time rather than the position
                    // captured at bind time, since rows can move after binding.
                    notifyItemChanged(h.getAdapterPosition());
                }
            });
        }
    }

    public class InboxHolder extends RecyclerView.ViewHolder {
        public TextView title, date, message;

        public InboxHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            message = itemView.findViewById(R.id.message);
        }
    }
}
