/*
 * Shows one status's orders as a paged list. onCreate turns the first page from the "data"
 * argument into rows, and later pages come from posting page and status to the listPO endpoint.
 * The inherited total, offset and page decide when another page is fetched, and loading blocks a
 * second request while one is pending. The onScrolledToEnd override asks for the next page, and
 * pull-to-refresh sets page to 1 so loadOrders clears everything and fetches again.
 */
package app.fragment2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.LinearSpacingDecoration;
import app.adapter.TransactionAdapter;
import app.fragment.BaseScrollFragment;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends BaseScrollFragment {

    /**
     * Read once from the arguments and sent as the "status" form field with every page request.
     */
    public String status;
    public JSONObject responseData;
    public ArrayList<HashMap<String, String>> orders = new ArrayList<>();
    public TransactionAdapter orderAdapter;

    public LinearLayoutManager layoutManager;
    /**
     * True from the start of loadOrders until onCompleted, so the scroll override skips requests
     * while one is in flight.
     */
    public boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Requires the arguments "status" and "data", the latter JSON with an int "count" and a
        // "data" array; a JSONException skips the rest of the block, including creating
        // orderAdapter.
        status = getArguments().getString("status");

        try {
            responseData = new JSONObject(getArguments().getString("data"));
            apiClient = LocalStore.getInstance(context);

            total = responseData.getInt("count");
            // Offset is advanced by this first page, so the scroll check compares the rows held
            // with total.
            apiClient.jsonArrayToList(orders, responseData.getJSONArray("data"));
            offset = orders.size();

            orderAdapter = new TransactionAdapter(orders, context);
            orderAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(orderAdapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));
        recyclerView.addOnScrollListener(createScrollListener());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The page is reset before reloading, so the list and counters are cleared.
                page = 1;
                reloadOrders(OrderListFragment.this);
            }
        });

    }

    public final c.b.a.a.a.a createScrollListener()
    {
        return new c.b.a.a.a.a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItem) {
                // Fetches only while rows remain and nothing is loading. Example: total 25 and a
                // first page of 10 rows gives offset 10; page 2 shows 10 (offset 20) and page 3
                // shows 5 (offset 25), after which further calls do nothing.
                if(offset < total && !loading)
                {
                    page++;
                    reloadOrders(OrderListFragment.this);
                }
            }
        };
    }

    /**
     * Forwards to owner.loadOrders(); the anonymous listeners call it with OrderListFragment.this.
     */
    public static void reloadOrders(OrderListFragment owner)
    {
        owner.loadOrders();
    }

    public final void loadOrders()
    {
        loading = true;

        // Page 1 starts over: counters and rows are emptied, the full loading layout is shown and
        // the swipe spinner is stopped. Later pages show only the footer loadMoreView.
        if(page == 1) {
            total = 0;
            offset = 0;

            orders.clear();
            orderAdapter.notifyDataSetChanged();

            loadingLayout.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("status", status);

        RequestBody formBody = builder.build();
        apiClient.postBody("https://library.example/api/wl/listPO", formBody, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                apiClient.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {

                // Runs on every completed response, so the spinners hide and loading clears before
                // the code is checked, even if parsing then fails.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    if(result.getInt("code") == 200) {

                        // total is refreshed on each success, and offset grows by the server's
                        // "show" count rather than by the rows parsed; with "show" at 0 the list
                        // is left as is.
                        total = result.getInt("count");

                        if(result.getInt("show") > 0)
                        {
                            offset += result.getInt("show");
                            apiClient.jsonArrayToList(orders, result.getJSONArray("data"));
                            orderAdapter.notifyDataSetChanged();
                        }

                    }
                    else {
                        // Any code other than 200 shows the error layout; its retry reloads the
                        // same page, since page was not changed.
                        connectionErrorLayout.setVisibility(View.VISIBLE);

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                reloadOrders(OrderListFragment.this);
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, null);


    }

}
