/*
 * Base fragment for a scrolling list screen. It inflates base_scroll_layout and, once the view
 * exists, looks up the error, loading, content, refresh, list and load-more views into public
 * fields. The paging fields, apiClient and context are only declared here; nothing in this class
 * reads, sets or changes them.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.LocalStore;
import id.weldelin.kbk26685c8.R;

import pl.droidsonroids.gif.GifImageView;

public class BaseScrollFragment extends Fragment {
    public LocalStore apiClient;
    public Context context;

    public View connectionErrorLayout;
    public View loadingLayout;
    public ConstraintLayout contentContainer;
    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerView recyclerView;
    public GifImageView loadMoreView;

    /**
     * Start values are page 1, offset 0, total 0 and a page size of 100.
     */
    public int page = 1;
    public int offset = 0;
    public int total = 0;
    public int pageSize = 100;

    /**
     * findViewById gives null for any of these ids the inflated layout lacks.
     */
    public void bindView(View v) {
        this.connectionErrorLayout = v.findViewById(R.id.connectionErrorLayout);
        this.loadingLayout = v.findViewById(R.id.loadingLayout);
        this.contentContainer = v.findViewById(R.id.contentContainer);
        this.swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        this.recyclerView = v.findViewById(R.id.recyclerView);
        this.loadMoreView = v.findViewById(R.id.loadMore);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_scroll_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are bound here, so every view field stays null until onViewCreated has run.
        bindView(view);
    }
}
