package app.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a vertical list: the gap above the first row and below every row, with
 * horizontalSpacing on the left and right of each row.
 */
public class LinearSpacingDecoration extends RecyclerView.ItemDecoration
{
    public int spacing;
    public int horizontalSpacing;

    public LinearSpacingDecoration(int spacing, int horizontalSpacing)
    {
        this.spacing = spacing;
        this.horizontalSpacing = horizontalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        // Only the first row gets a top gap. Every other gap comes from the bottom of the row
        // above, so gaps are not doubled. A row being removed has NO_POSITION and gets no top gap.
        if(parent.getChildAdapterPosition(view) == 0) {
            outRect.top = this.spacing;
        }
        outRect.bottom = this.spacing;
        outRect.left = this.horizontalSpacing;
        outRect.right = this.horizontalSpacing;
    }
}
