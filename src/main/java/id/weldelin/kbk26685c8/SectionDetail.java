/*
 * Shows the items of one homepage section in a paged, pull-to-refresh list. The section id and
 * title come from the launching intent. loadDetail posts the id with page and limit to the
 * section-detail endpoint and appends the returned rows to items for the adapter. The scroll
 * listener and the refresh handler share page, offset and total to decide when the next page or a
 * full reload is requested.
 */
package id.weldelin.kbk26685c8;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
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

public class SectionDetail extends BaseScrollingActivity {

    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public ContentScrollAdapter adapter;
    public LinearLayoutManager layoutManager;
    /**
     * Read once from the intent extra "id" and sent as id_homepage with every page request.
     */
    public String homepageId;
    public boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();
        setTitle(getIntent().getStringExtra("title"));
        homepageId = getIntent().getStringExtra("id");

        /* listview */
        layoutManager = new LinearLayoutManager(context);
        adapter = new ContentScrollAdapter(items, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));
        // Added after the layout manager is assigned because createScrollListener passes
        // layoutManager to the listener it builds.
        recyclerView.addOnScrollListener(createScrollListener());

        loadDetail();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page makes loadDetail clear items and show the full loader. total is
                // left as is until the response replaces it.
                page = 1;
                offset = 0;
                loadDetail();
            }
        });
    }

    public final a createScrollListener() {
        return new a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int lastPosition) {
                // Example with pageSize 10 and a count of 23: offset becomes 10, 20, then 23 over
                // three pages. After that the check fails, so scrolling stops requesting pages.
                if(offset < total && !isLoading) {
                    page++;
                    loadDetail();
                }
            }
        };
    }

    public final void loadDetail() {
        // Both branches hide the connection error view, so a retry from that view starts without
        // it showing.
        if(page == 1) {
            contentContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            items.clear();
            adapter.notifyDataSetChanged();
            connectionErrorLayout.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
        }

        // Set after the views are updated but before the request, so the scroll check blocks a
        // second request while this one is pending.
        isLoading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_homepage", homepageId);
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        FormBody body = builder.build();

        api.postBody("https://library.example/api/wl/listHomepageDetail", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // The views and isLoading are reset before parsing, so they are restored on every
                // completed response.
                contentContainer.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                isLoading = false;

                try {
                    if(result.getInt("code") == 200) {
                        // Here "count" is stored as total and the "total" field is the number
                        // of rows in this page, the reverse of the partner list.
                        total = result.getInt("count");
                        if(result.getInt("total") > 0) {
                            // offset is advanced by the number of rows returned, and paging
                            // continues only while offset is below the stored count.
                            offset += result.getInt("total");
                            api.jsonArrayToList(items, result.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }

                    } else if(result.getInt("code") == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadDetail();
                            }
                        });
                    } else {
                        // Other codes show a fixed section error in a dialog built from
                        // dialogBuilder rather than the server message, and offer no retry.
                        dialogBuilder.setTitle(getString(R.string.attention));
                        dialogBuilder.setMessage(getString(R.string.error_section_detail));
                        dialogBuilder.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, but only home closes the screen.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

}
