/*
 * Lists the user's friends in a scrolling dialog and lets the user pick one as a reading partner.
 * The list is fetched page by page over HTTP through LocalStore. The constructor requests page 1
 * at once and attaches a scroll listener that asks for the next page at the end of the list. page,
 * loadedCount, totalCount and the loading flag, together with the friends list, are shared across
 * requests. Choosing a friend dismisses the dialog and returns the friend's id through
 * OnSendClickListener, so create() must have run before any row is tapped.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerDialog extends AlertDialog.Builder {
    public interface OnSendClickListener {
        void onSendClick(String id);
    }

    public View view;
    public AlertDialog dialog;
    public ImageButton closeButton;
    public RecyclerView recyclerView;
    public FriendAdapter adapter;
    public LocalStore api;
    public LinearLayoutManager layoutManager;
    public ArrayList<HashMap<String,String>> friends = new ArrayList<>();
    public OnSendClickListener listener;
    public Context context;

    /**
     * page starts at 1 and is incremented before each further request. limit is both the request
     * page size and the value given to the scroll listener. totalCount comes from the last
     * successful response, and loadedCount adds up each page's "show" count.
     */
    public int page = 1, limit = 100, totalCount = 0, loadedCount = 0;
    public boolean loading = false;

    public ReadingPartnerDialog(@NonNull final Context context, OnSendClickListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.reading_partner_dialog, null);
        this.listener = listener;

        setView(view);

        recyclerView = view.findViewById(R.id.recyclerView);
        closeButton = view.findViewById(R.id.btnClose);
        api = LocalStore.getInstance(context);
        setCancelable(false);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        this.context = context;
        // This dismisses through the dialog field that create() assigns, then reports the friend
        // id.
        FriendAdapter.OnFriendChosenListener chooseFunc = new FriendAdapter.OnFriendChosenListener() {
            @Override
            public void onChoose(String id) {
                ReadingPartnerDialog.this.dialog.dismiss();
                ReadingPartnerDialog.this.listener.onSendClick(id);
            }
        };

        adapter = new FriendAdapter(friends, context, chooseFunc);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new LinearSpacingDecoration(16, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        // The first request starts during construction, before the dialog is shown, and its result
        // fills the list once it arrives.
        fetchFriends();
    }

    /**
     * The returned listener is built with limit and the linear layout manager. Only its
     * onScrolledToEnd override is defined here.
     */
    public final c.b.a.a.a.a createScrollListener() {
        return new c.b.a.a.a.a(limit, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItemPosition) {
                // No new page is requested while one is loading or once everything is loaded.
                // Example: with total 250 and limit 100, loadedCount goes 100, 200, 250 over pages
                // 1, 2 and 3, then the check 250 < 250 fails and paging stops.
                if (!(ReadingPartnerDialog.this.loadedCount < ReadingPartnerDialog.this.totalCount) || loading) {
                    return;
                }

                page++;
                fetchFriends();
            }
        };
    }

    public final void fetchFriends() {
        // Setting loading here blocks scroll-triggered requests until onCompleted clears it.
        loading = true;

        // The request sends the current page and limit as form fields.
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("page", String.valueOf(page));
        formBuilder.add("limit", String.valueOf(limit));

        FormBody formBody = formBuilder.build();

        LocalStore.ApiCallback friendCallback = new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject response) {
                loading = false;
                try {
                    // Only a code of 200 updates the counts; any other code shows the server's
                    // "msg" text as a toast.
                    if (response.getInt("code") == 200) {
                        totalCount = response.getInt("total");
                        // A page with "show" of zero leaves the list and loadedCount unchanged, so
                        // the next scroll retries while loadedCount stays below totalCount.
                        if (response.getInt("show") > 0) {
                            loadedCount += response.getInt("show");
                            // The response's "data" array is merged into friends by LocalStore,
                            // and the adapter is then told to redraw.
                            api.jsonArrayToList(friends, response.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field in the response is reported as a network error
                    // toast.
                    Toast.makeText(context, context.getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        };

        String url = "https://library.example/api/wl/friendList";
        api.postBody(url, formBody, friendCallback, null);
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        // A transparent window lets the layout's own background show, and the close button is the
        // only way to dismiss because the dialog cannot be cancelled.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
