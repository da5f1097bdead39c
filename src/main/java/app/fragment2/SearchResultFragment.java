/*
 * Shows paged search results for a keyword in word or sentence mode; the "type" argument fixes
 * both the endpoint and the adapter. The first page comes from the "data" argument in
 * onViewCreated. Later pages are posted with page, limit and keyword, and their rows are appended
 * to the shared results list. The inherited offset and total, together with the loading flag,
 * decide whether the scroll override requests more, and pull-to-refresh restarts from page 1.
 */
package app.fragment2;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ContentScrollAdapter;
import app.adapter.LinearSpacingDecoration;
import app.adapter.SentenceSearchAdapter;
import app.fragment.BaseScrollFragment;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment extends BaseScrollFragment {

    public ArrayList<HashMap<String, String>> results = new ArrayList<>();
    public ContentScrollAdapter wordAdapter;
    public SentenceSearchAdapter sentenceAdapter;
    public JSONObject responseData;
    public LinearLayoutManager layoutManager;
    /**
     * url is fixed in onCreate from searchType; keyword is sent with every page request.
     */
    public String url, keyword;
    public int searchType;
    /**
     * Set while a request is pending so the scroll override does not start another.
     */
    public boolean loading = false;

    public static int TYPE_WORD = 1;
    public static int TYPE_SENTENCE = 2;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = LocalStore.getInstance(context = getContext());

        searchType = getArguments().getInt("type");
        keyword = getArguments().getString("keyword");

        // Any type other than TYPE_WORD, including the 0 that getInt returns for a missing "type",
        // takes the sentence endpoint here and the sentence adapter later.
        if(searchType == TYPE_WORD)
        {
            url = "https://library.example/api/wl/searching";
        }
        else
        {
            url = "https://library.example/api/wl/searchingKalimat";
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindView(view);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        try {
            responseData = new JSONObject(getArguments().getString("data"));
            // total is read only from this first page's "total_rows"; later responses leave it
            // unchanged.
            total = responseData.getInt("total_rows");

            // The adapter and scroll listener are attached even when the first page has no rows,
            // so a pull-to-refresh finds them in loadResults.
            if (responseData.getInt("total_show") > 0) {
                // offset grows by the server's "total_show", not by the rows parsed.
                offset += responseData.getInt("total_show");
                apiClient.jsonArrayToList(results, responseData.getJSONArray("data"));
            }

            if (searchType == TYPE_WORD) {
                wordAdapter = new ContentScrollAdapter(results, context);
                recyclerView.setAdapter(wordAdapter);
            }
            else
            {
                // The sentence adapter also receives the keyword, read again from the arguments.
                sentenceAdapter = new SentenceSearchAdapter(
                        results, context, getArguments().getString("keyword"));
                recyclerView.setAdapter(sentenceAdapter);
            }

            recyclerView.addItemDecoration(new LinearSpacingDecoration(16, 0));
            // layoutManager must already be assigned here, as createScrollListener passes it to
            // the listener's constructor.
            recyclerView.addOnScrollListener(createScrollListener());

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Restarts at page 1 with the offset back at 0, so it counts the new pages only.
                    page = 1;
                    offset = 0;
                    reloadResults(SearchResultFragment.this);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final c.b.a.a.a.a createScrollListener()
    {
        return new c.b.a.a.a.a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItem) {
                // Fetches the next page only while offset < total and nothing is loading. Example
                // after a refresh: total 45 and pages showing 20, 20 and 5 move offset to 20, 40
                // and 45, after which no further page is requested.
                if(offset < total && !loading)
                {
                    page++;
                    reloadResults(SearchResultFragment.this);
                }
            }
        };
    }

    /**
     * Forwards to owner.loadResults(); used by the refresh, scroll and retry handlers.
     */
    public static void reloadResults(SearchResultFragment owner)
    {
        owner.loadResults();
    }

    public final void loadResults()
    {
        loading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        builder.add("keyword", keyword);

        RequestBody formBody = builder.build();

        // Page 1 clears the rows and notifies whichever adapter the type chose. It also hides the
        // content and error views behind the loading layout and stops the swipe spinner. offset is
        // reset by the refresh handler, not here. Later pages show only the footer.
        if(page == 1){
            results.clear();
            if (searchType == TYPE_WORD) {
                wordAdapter.notifyDataSetChanged();
            }
            else
            {
                sentenceAdapter.notifyDataSetChanged();
            }

            swipeRefreshLayout.setRefreshing(false);
            loadingLayout.setVisibility(View.VISIBLE);
            connectionErrorLayout.setVisibility(View.GONE);
            contentContainer.setVisibility(View.GONE);
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        apiClient.postBody(url, formBody, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                apiClient.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {

                // Runs for every completed response: loading clears and the content shows again
                // before the code is examined.
                loading = false;
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    int code = result.getInt("code");

                    if(code == 200) {

                        // A zero "total_show" leaves the list and offset as they are.
                        if(result.getInt("total_show") > 0)
                        {
                            offset += result.getInt("total_show");
                            apiClient.jsonArrayToList(
                                    results, result.getJSONArray("data"));

                            if(searchType == TYPE_WORD)
                            {
                                wordAdapter.notifyDataSetChanged();
                            }
                            else
                            {
                                sentenceAdapter.notifyDataSetChanged();
                            }
                        }

                    }
                    else if(code == 401){
                        // Code 401 shows the error layout with a retry that reloads the same page;
                        // any other non-200 code only toasts the server's "msg".
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                reloadResults(SearchResultFragment.this);
                            }
                        });
                    }
                    else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, null);

    }

}
