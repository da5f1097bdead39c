/*
 * Builds the list once in onCreate and reloads it through loadItems, which every path uses: the
 * first load, pull-to-refresh, the end-of-list listener and the retry button. onCreate wires a
 * LinearLayoutManager, an adapter over the shared items list and a scroll listener, then loads
 * page 1. loadItems posts page and limit. Its callback appends the reply's data to items, updates
 * total and offset from the reply, and clears isLoading. The listener asks for the next page only
 * while offset is below total and no request is running.
 */
package id.weldelin.kbk26685c8;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import c.b.a.a.a.a;

import app.adapter.ContentScrollAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore.ApiCallback;

import id.weldelin.kbk26685c8.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The books the user has read, loading more pages on scroll and restarting from page 1 on
 * pull-to-refresh.
 */
public class UserReadHistory extends BaseScrollingActivity {

    /**
     * The adapter is built over this same list object, so loadItems fills or clears it in place
     * and then calls notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public RecyclerView.Adapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Set true when a request goes out and false when its reply is handled, so the scroll listener
     * sends no second page request in between.
     */
    public boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();
        setTitle(getString(R.string.label_books_read));

        layoutManager = new LinearLayoutManager(context);
        adapter = createAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));
        // Comes after layoutManager is assigned, because the listener is given the field's value
        // at the moment it is built.
        recyclerView.addOnScrollListener(createScrollListener());

        loadItems();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadItems();
            }
        });
    }

    public RecyclerView.Adapter createAdapter() {
        return new ContentScrollAdapter(items, context);
    }

    /**
     * The list this screen pages through.
     */
    public String listUrl() {
        return "https://library.example/api/wl/listBaca";
    }

    public final a createScrollListener() {
        return new a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int lastPosition) {
                // With pageSize 100 and a reply count of 250, page 1 sets offset to 100, page 2 to
                // 200 and page 3 to 250; then 250 < 250 fails, so no page 4 is requested.
                if(offset < total && !isLoading) {
                    page++;
                    loadItems();
                }
            }
        };
    }

    public final void loadItems() {
        if(page == 1) {
            total = 0;
            offset = 0;
            // A fresh load hides the pull spinner at once and shows the full-screen loading view
            // instead.
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            items.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        connectionErrorLayout.setVisibility(View.GONE);
        isLoading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));

        api.postBody(listUrl(), builder.build(), new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                // Cleared before parsing, so a reply that throws JSONException still leaves the
                // screen idle and scrollable.
                isLoading = false;

                try {
                    if(result.getInt("code") == 200) {
                        total = result.getInt("count");
                        // offset adds up the row count each reply reports in show, not page times
                        // pageSize.
                        offset += result.getInt("show");
                        api.jsonArrayToList(items, result.getJSONArray("data"));
                        adapter.notifyDataSetChanged();
                    } else {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        // Setting the listener replaces any earlier one, so repeated failures keep
                        // a single retry action. The retry reloads the current page, which for a
                        // later page has already been incremented.
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadItems();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu item is passed on to the superclass.
        return true;
    }
}
