/*
 * Lists discussion sessions with a name, member count, avatar and unread badge, and hands the
 * tapped session's id_session to the SessionClickListener given at construction. The unread count
 * is queried from the LocalStore session on every bind, using the row's session id, "0" and the
 * current user id as arguments. The adapter only reports taps; the listener decides what happens
 * next.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import app.api.LocalStore;
import com.squareup.picasso.RequestCreator;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public LocalStore session;
    public ArrayList<HashMap<String, String>> items;
    public Context context;

    /**
     * Lets the host react to a tapped session; it receives that row's id_session.
     */
    public interface SessionClickListener {
        void onSessionClick(String sessionId);
    }

    public SessionClickListener listener;

    public DiscussionListAdapter(ArrayList<HashMap<String, String>> items, Context context, SessionClickListener listener)
    {
        this.items = items;
        this.context = context;
        this.listener = listener;

        this.session = LocalStore.getInstance(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        final HashMap<String, String> data = this.items.get(position);

        final String id = data.get("id_session");
        String fullname = data.get("nama");
        String imageUrl = data.get("image_url");
        String member = data.get("member");

        DiscussionListAdapter.DiscussionHolder h = (DiscussionListAdapter.DiscussionHolder) holder;

        h.fullname.setText(fullname);
        // e.g. member "4" shows "<members> : 4".
        h.totalMember.setText(context.getString(R.string.members)+" : "+member);

        RequestCreator request = Picasso.get().load(imageUrl);
        request.fit();
        request.centerCrop();
        // The launcher icon is shown while the image_url load runs and stays if the load fails.
        request.placeholder(R.mipmap.ic_launcher);
        request.error(R.mipmap.ic_launcher);
        request.into(h.avatar);

        // Passed in this order to countDiscussionsBySession: the row's session id, "0", then the
        // current user id.
        String[] args = {id, "0", session.getUserId()};
        int countUnread = session.countDiscussionsBySession(args);

        // Hiding the badge at 0 keeps a recycled row from showing another session's count; e.g. a
        // count of 3 shows "3".
        if(countUnread > 0) {
            h.unreadTotal.setText(String.valueOf(countUnread));
            h.unreadTotal.setVisibility(View.VISIBLE);
        } else {
            h.unreadTotal.setVisibility(View.GONE);
        }

        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the tap with the session id captured at bind.
                listener.onSessionClick(id);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(this.context).inflate(R.layout.discussion_list_item, parent, false);
        return new DiscussionListAdapter.DiscussionHolder(view);
    }

    public class DiscussionHolder extends RecyclerView.ViewHolder {
        public CircleImageView avatar;
        public TextView fullname, totalMember, unreadTotal;
        public RelativeLayout container;

        public DiscussionHolder(@NonNull View itemView)
        {
            super(itemView);

            this.avatar = itemView.findViewById(R.id.imageProfile);
            this.fullname = itemView.findViewById(R.id.fullname);
            this.totalMember = itemView.findViewById(R.id.totalMember);
            this.unreadTotal = itemView.findViewById(R.id.unreadTotal);
            this.container = itemView.findViewById(R.id.container);
        }
    }
}
