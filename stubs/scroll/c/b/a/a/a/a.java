/*
 * Stand-in for the end-of-list scroll listener that the app's code names c.b.a.a.a.a (the library it comes
 * from is not served by any registry; the name is kept because the callers use it). An abstract
 * RecyclerView.OnScrollListener over a LinearLayoutManager: while scrolling down (dy > 0), when the last visible
 * item is the last loaded item, it calls onScrolledToEnd(first visible item position) once, and not again until
 * the number of loaded items changes (a next page appended, or the list reloaded: a shrink seen at any scroll
 * event, including RecyclerView's dx = dy = 0 one after a layout, re-arms it). pageSize is the callers' page
 * size, kept for them; the callers decide themselves whether another page exists.
 */
package c.b.a.a.a;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class a extends RecyclerView.OnScrollListener {

    protected final int pageSize;
    protected final LinearLayoutManager layoutManager;
    private int reportedCount = -1;

    public a(int pageSize, LinearLayoutManager layoutManager) {
        this.pageSize = pageSize;
        this.layoutManager = layoutManager;
    }

    public abstract void onScrolledToEnd(int firstVisibleItem);

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        int count = layoutManager.getItemCount();
        if (count < reportedCount) reportedCount = -1;
        if (dy <= 0) return;
        if (count == reportedCount) return;
        if (layoutManager.findLastVisibleItemPosition() >= count - 1) {
            reportedCount = count;
            onScrolledToEnd(layoutManager.findFirstVisibleItemPosition());
        }
    }
}
