/*
 * Gives list screens the inflated base_scroll_layout and its views, the LocalStore singleton, a
 * ChoiceDialog and the paging counters they update. onCreate does every lookup, so these fields
 * are null until it has run. The toolbar is bound only when a subclass calls setupToolbar.
 */
package id.weldelin.kbk26685c8.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.LocalStore;
import app.dialog.ChoiceDialog;

import id.weldelin.kbk26685c8.R;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity twin of BaseScrollFragment: a refreshable, paged list over the shared base_scroll_layout.
 * Subclasses call super.onCreate and then use the fields.
 */
public class BaseScrollingActivity extends AppCompatActivity {
    public Context context;
    public LocalStore api;

    public Toolbar toolbar;
    public View connectionErrorLayout;
    public View loadingLayout;
    public ConstraintLayout contentContainer;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public GifImageView loadMoreView;

    /**
     * page is 1-based, and subclasses set it back to 1 to reload from the start. offset counts the
     * rows received so far, and total holds the server's full count.
     */
    public int page = 1;
    public int offset = 0;
    public int total = 0;
    public int pageSize = 100;

    public ChoiceDialog dialogBuilder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_scroll_layout);

        context = this;
        api = LocalStore.getInstance(context);
        dialogBuilder = new ChoiceDialog(context);

        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        contentContainer = findViewById(R.id.contentContainer);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        recyclerView = findViewById(R.id.recyclerView);
        loadMoreView = findViewById(R.id.loadMore);
    }

    /**
     * Must run after onCreate, since the toolbar is found in the layout set there.
     * setSupportActionBar is what lets getSupportActionBar return a bar for the up arrow.
     */
    public void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
