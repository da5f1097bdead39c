/*
 * Adds fixed pixel offsets around each item: left and top for all of them, plus right where
 * LocalStore.isOdd returns true for the item's adapter position. No bottom offset is set, so
 * vertical gaps come only from each item's top offset.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LocalStore;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration
{
    public int spacing;
    public LocalStore session;

    public ItemSpacingDecoration(int spacing, Context context)
    {
        this.spacing = spacing;
        this.session = LocalStore.getInstance(context);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        final int itemCount = parent.getAdapter().getItemCount();
        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a view that is
        // being removed, and that value goes to isOdd unchanged.
        final int itemPosition = parent.getChildAdapterPosition(view);
        boolean isOdd = this.session.isOdd(itemPosition);

        // only odd positions also get a right offset
        if(!isOdd) {
            // e.g. with spacing 16, a position that isOdd rejects gets left 16, top 16 and right
            // 0, while an accepted one gets 16 on the left, right and top.
            outRect.left = outRect.top = this.spacing;
        } else {
            outRect.right = this.spacing;
            outRect.left  = this.spacing;
            outRect.top = this.spacing;
        }
    }
}
