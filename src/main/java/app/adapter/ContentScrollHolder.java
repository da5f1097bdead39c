/*
 * Caches the views of one content_scroll_item card so that ContentScrollAdapter and its price
 * subclass can bind them without looking them up again.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk26685c8.R;

public class ContentScrollHolder extends RecyclerView.ViewHolder
{
    public ImageView cover;
    public TextView title, author, publisher, stock;
    public ConstraintLayout container;

    public ContentScrollHolder(@NonNull View itemView)
    {
        super(itemView);
        this.cover  = itemView.findViewById(R.id.bookCover);
        this.title  = itemView.findViewById(R.id.bookTitle);
        this.author = itemView.findViewById(R.id.bookAuthor);
        this.publisher = itemView.findViewById(R.id.bookPublisher);
        // The price subclass reuses this field to show a price and, after a successful add, the
        // added-to-cart label.
        this.stock  = itemView.findViewById(R.id.bookStock);
        this.container = itemView.findViewById(R.id.container);
    }
}
