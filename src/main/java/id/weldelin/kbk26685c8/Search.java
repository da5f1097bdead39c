/*
 * Runs a two-step keyword search and shows the word and sentence results in two tabs. Pressing the
 * keyboard's search action with a keyword longer than three characters stores it in keyword and
 * calls requestWordSearch. Success saves the response in wordResult and starts
 * requestSentenceSearch, whose success saves sentenceResult and calls setupPager. setupPager turns
 * both responses into fragment arguments and installs a new pager adapter, so results appear only
 * after both requests succeed. Each step has its own retry that repeats only that step.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.adapter.SearchPagerAdapter;
import app.api.LocalStore;
import app.api.LocalStore.ApiCallback;
import app.fragment2.SearchResultFragment;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class Search extends AppCompatActivity {

    /**
     * Holds the activity itself so inner listeners can pass it where a Context is needed.
     */
    public Context context = this;
    public ConstraintLayout rootLayout, searchResultContainer, searchPlaceholder;
    public LocalStore api;
    public ImageButton backButton;
    public EditText keywordInput;
    public View loadingLayout, connectionErrorLayout;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public SearchPagerAdapter pagerAdapter;

    /**
     * Both are set only from responses with code 200, and both must be non-null before setupPager
     * runs.
     */
    public JSONObject wordResult, sentenceResult; // words search result, sentence search result
    public SearchResultFragment wordResultFragment, sentenceResultFragment; // words result fragment, sentence result fragment

    public String keyword;
    /**
     * limit and page are sent with both requests and never change in this class, so each search
     * asks for the first page of up to 100 rows.
     */
    public int limit = 100;
    public int page = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        initViews();
        setupListeners();
    }

    public final void initViews() {
        rootLayout = findViewById(R.id.constraintLayout);
        // The LocalStore instance supplies postBody, hideKeyboard and broadcastLogout, which are
        // used below.
        api = LocalStore.getInstance(context);
        backButton = findViewById(R.id.btnBack);
        keywordInput = findViewById(R.id.searchKeyword);
        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        searchResultContainer = findViewById(R.id.searchResultContainer);
        searchPlaceholder = findViewById(R.id.searchPlaceholder);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Linking the tabs to the pager here means the tab titles come from the adapter that
        // setupPager installs later.
        tabLayout.setupWithViewPager(viewPager);

        keywordInput.requestFocus();
    }

    public final void setupListeners() {
        /* keyword input listener */
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed. Returning false for other actions leaves
                // them to the default editor handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String keywordTemp = keywordInput.getText().toString();
                    // The keyword needs at least four characters. For example, "book" is searched,
                    // while "cat" only shows the length warning, and the action is still reported
                    // as handled.
                    if(keywordTemp.length() > 3) {
                        api.hideKeyboard(keywordInput);
                        keyword = keywordTemp;
                        requestWordSearch();
                        // pagerAdapter is null until the first successful search builds it. Here
                        // refresh runs on the existing adapter just after the new request starts,
                        // before its results arrive.
                        if(pagerAdapter != null) {
                            pagerAdapter.refresh();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.warning_keyword_length), Toast.LENGTH_SHORT).show();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        /* back button listener */
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public final void setupPager() {
        /* fragment arguments */
        Bundle wordArgs = new Bundle();
        Bundle sentenceArgs = new Bundle();

        /* add the json result to arguments so it can be used by fragment */
        wordArgs.putString("data", wordResult.toString());
        wordArgs.putInt("type", SearchResultFragment.TYPE_WORD);
        wordArgs.putString("keyword", keyword);

        // The sentence arguments mirror the word arguments. toString is used because a Bundle
        // cannot hold a JSONObject, so the fragment must parse the data string back.
        sentenceArgs.putString("data", sentenceResult.toString());
        sentenceArgs.putInt("type", SearchResultFragment.TYPE_SENTENCE);
        sentenceArgs.putString("keyword", keyword);

        /* initialize fragment and set arguments */
        wordResultFragment = new SearchResultFragment();
        sentenceResultFragment = new SearchResultFragment();
        wordResultFragment.setArguments(wordArgs);
        sentenceResultFragment.setArguments(sentenceArgs);

        /* add fragment to adapter */
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // A new adapter and new fragments are created on every successful search. With
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches the
        // resumed state. Tabs follow the order added, with word results first and sentence results
        // second.
        pagerAdapter.addFragment(wordResultFragment, getString(R.string.search_result));
        pagerAdapter.addFragment(sentenceResultFragment, getString(R.string.search_sentence_result));

        /* set adapter */
        viewPager.setAdapter(pagerAdapter);
        // The result container is made visible only here, so a search that fails at either step
        // leaves it hidden.
        searchResultContainer.setVisibility(View.VISIBLE);
    }


    /**
     * First step of a search. It hides every other state and shows the loader, which on success
     * stays visible until the sentence step completes.
     */
    public final void requestWordSearch() {
        /* show loading result */
        searchPlaceholder.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        connectionErrorLayout.setVisibility(View.GONE);
        searchResultContainer.setVisibility(View.GONE);

        /* create form body */
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(limit));
        builder.add("keyword", keyword);
        FormBody body = builder.build();

        /* get word result */
        api.postBody("https://library.example/api/wl/searching", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {

                try {
                    // A 401 in the response body shows the connection error view with a retry of
                    // this step. Any other non-200 code hides the loader and offers the server
                    // message with a retry in a snackbar.
                    int code = result.getInt("code");
                    if(code == 200) {
                        wordResult = result;
                        // The loader stays visible because the sentence request starts straight
                        // away.
                        requestSentenceSearch(); // call sentence search
                    } else if(code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The retry calls requestWordSearch, which hides the error view
                                // again at its start.
                                requestWordSearch();
                            }
                        });
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        Snackbar.make(rootLayout, result.getString("msg"), Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestWordSearch();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Second step, reached from a successful word search or from its own retry buttons. It reads
     * the stored keyword and leaves wordResult untouched, so a retry repeats only this request.
     */
    public final void requestSentenceSearch() {
        /* show loading result */
        connectionErrorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        searchPlaceholder.setVisibility(View.GONE);
        searchResultContainer.setVisibility(View.GONE);

        /* create form body */
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(limit));
        builder.add("keyword", keyword);
        FormBody body = builder.build();

        /* get sentence result */
        api.postBody("https://library.example/api/wl/searchingKalimat", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // The loader is hidden first on every completed response, so the later branches
                // need not hide it. The 401 branch still does so again.
                if(loadingLayout.getVisibility() == View.VISIBLE) {
                    loadingLayout.setVisibility(View.GONE);
                }

                try {
                    int code = result.getInt("code");
                    if(code == 200) {
                        sentenceResult = result;
                        setupPager(); // show search result
                    } else if(code == 401) {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                requestSentenceSearch();
                            }
                        });
                    } else {
                        // For other codes the snackbar retries only the sentence request, and the
                        // saved word result is kept for setupPager.
                        Snackbar.make(rootLayout, result.getString("msg"), Snackbar.LENGTH_LONG)
                                .setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        requestSentenceSearch();
                                    }
                                }).show();
                    }
                } catch (JSONException e) {
                    // A missing field leaves the loader hidden with neither a result nor an error
                    // shown.
                    e.printStackTrace();
                }
            }
        }, null); // load sentence result
    }


}
