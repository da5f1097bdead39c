/*
 * Loads one category's books page by page into items, which ContentScrollAdapter shows, using the
 * page, offset, total and pageSize fields inherited from BaseScrollingActivity. Every load goes
 * through loadBooks: page 1 resets the list and shows the full loading layout, later pages show
 * only loadMoreView, and isLoading blocks overlapping requests. Reaching the end of the list,
 * pulling to refresh and picking a sub-category each change only page, offset or subCategoryId
 * before calling it.
 */
package id.weldelin.kbk26685c8;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import c.b.a.a.a.a;

import app.adapter.ContentScrollAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore.ApiCallback;
import app.category.SubCategoryFragment;

import id.weldelin.kbk26685c8.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the books of one category ("id_kategori", "nama_kategori"), paged like SectionDetail; the
 * toolbar action opens the sub-categories ("data", a JSON array string) and a pick reloads the
 * list filtered by it.
 */
public class CategoryDetail extends BaseScrollingActivity implements SubCategoryFragment.OnSubCategoryClickListener {

    public ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public ContentScrollAdapter adapter;
    public LinearLayoutManager layoutManager;
    public SubCategoryFragment subCategoryFragment;
    /**
     * subCategoryId starts at "0" and is sent as id_sub_kategori until onSelected replaces it.
     */
    public String categoryId, subCategoryId = "0";
    /**
     * True from the start of a request until its reply; the scroll handler checks it so the same
     * page is not asked for twice.
     */
    public boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();
        setTitle(getIntent().getStringExtra("nama_kategori"));
        categoryId = getIntent().getStringExtra("id_kategori");

        layoutManager = new LinearLayoutManager(context);
        adapter = new ContentScrollAdapter(items, context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));
        recyclerView.addOnScrollListener(new a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int lastPosition) {
                // offset counts books received and total is the category's full count, so paging
                // stops once they meet. With count 45 and a page size of 20, pages 1, 2 and 3
                // bring offset to 20, 40 and 45, and the end reached after page 3 asks for
                // nothing.
                if(offset < total && !isLoading) {
                    page++;
                    loadBooks();
                }
            }
        });

        loadBooks();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets page and offset only; total is overwritten by the next 200 reply.
                page = 1;
                offset = 0;
                loadBooks();
            }
        });
    }

    public final void loadBooks() {
        if(page == 1) {
            contentContainer.setVisibility(View.GONE);
            // A first-page load turns off the pull-to-refresh spinner at once and shows
            // loadingLayout instead.
            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            // Clearing here, before the request, means a refresh or a sub-category pick empties
            // the list even if the reply then fails.
            items.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }
        connectionErrorLayout.setVisibility(View.GONE);
        isLoading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_kategori", categoryId);
        builder.add("id_sub_kategori", subCategoryId);
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        FormBody body = builder.build();

        api.postBody("https://library.example/api/wl/listKategoriDetail", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                contentContainer.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);
                // Cleared on every reply, whatever its code, so the next scroll or retry can start
                // another load.
                isLoading = false;

                try {
                    if(result.getInt("code") == 200) {
                        // "count" is every book of the category, "total" the books in this page
                        total = result.getInt("count");
                        // An empty page leaves offset unchanged and adds no rows.
                        if(result.getInt("total") > 0) {
                            offset += result.getInt("total");
                            api.jsonArrayToList(items, result.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }
                    } else if(result.getInt("code") == 401) {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        // The retry button re-runs loadBooks with the same page and filter;
                        // setting the listener again replaces the earlier one.
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadBooks();
                            }
                        });
                    } else {
                        dialogBuilder.setTitle(getString(R.string.attention));
                        dialogBuilder.setMessage(result.getString("msg"));
                        dialogBuilder.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    @Override
    public void onSelected(String id, String name) {
        // The picker is dismissed first; resetting page to 1 and offset to 0 makes loadBooks clear
        // the old rows and fetch from the start with the new filter.
        subCategoryFragment.dismiss();
        setTitle(name);
        subCategoryId = id;
        page = 1;
        offset = 0;
        loadBooks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.nav_sub_category) {
            // Each tap builds a new picker from the unchanged "data" extra and keeps it in
            // subCategoryFragment, which onSelected later dismisses.
            Bundle args = new Bundle();
            args.putString("data", getIntent().getStringExtra("data"));
            subCategoryFragment = SubCategoryFragment.newInstance();
            subCategoryFragment.setArguments(args);
            subCategoryFragment.listener = this;
            subCategoryFragment.show(getSupportFragmentManager(), "sub_category");
        }
        return true;
    }
}
