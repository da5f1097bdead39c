/*
 * Shows a discussion as three kinds of rows, chosen by each item's message_type: outgoing
 * messages, incoming messages with the sender's name, and member-joined notices. getItemViewType
 * parses the number, onCreateViewHolder inflates the layout for it, and onBindViewHolder casts the
 * holder back by the same number. All three must therefore agree on what each number means.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public ArrayList<HashMap<String, String>> items;
  public Context context;

  public DiscussionAdapter(ArrayList<HashMap<String, String>> items,
                           Context context) {
    this.items = items;
    this.context = context;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    HashMap<String, String> item = items.get(position);
    // The string is parsed on every call. For example, "1" gives 1 and an incoming row, while a
    // missing or non-numeric message_type throws NumberFormatException.
    return Integer.valueOf(item.get("message_type"));
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    HashMap<String, String> item = items.get(position);
    // The holder's own type is the one RecyclerView got from getItemViewType for this position, so
    // each cast below matches the layout inflated for it.
    int viewType = holder.getItemViewType();

    // 0 = outgoing, 1 = incoming, 2 = member joined
    switch (viewType) {
      case 0: {

        OutgoingViewHolder viewHolder = (OutgoingViewHolder) holder;

        viewHolder.text.setText(item.get("message"));
        viewHolder.date.setText(item.get("date"));
        viewHolder.time.setText(item.get("time"));

        break;
      }

      case 1: {

        IncomingViewHolder viewHolder = (IncomingViewHolder) holder;

        viewHolder.text.setText(item.get("message"));
        // Only incoming rows show a sender name.
        viewHolder.name.setText(item.get("name"));
        viewHolder.date.setText(item.get("date"));
        viewHolder.time.setText(item.get("time"));

        break;
      }

      case 2: {
        JoinedViewHolder viewHolder = (JoinedViewHolder) holder;

        viewHolder.message.setText(item.get("message"));
        break;
      }
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    // Every type other than 0 and 1 gets the joined-member layout.
    if (viewType == 0) {
      View viewOutgoing = LayoutInflater.from(context).inflate(R.layout.discussion_chat_outgoing, parent, false);
      return new OutgoingViewHolder(viewOutgoing);
    } else if (viewType == 1) {
      View viewIncoming = LayoutInflater.from(context).inflate(R.layout.discussion_chat_incoming, parent, false);
      return new IncomingViewHolder(viewIncoming);
    } else {
      View viewJoined = LayoutInflater.from(context).inflate(R.layout.discussion_joined_member, parent, false);
      return new JoinedViewHolder(viewJoined);
    }
  }


  public class JoinedViewHolder extends RecyclerView.ViewHolder {

    public TextView message;

    public JoinedViewHolder(@NonNull View view) {
      super(view);

      message = view.findViewById(R.id.message);
    }
  }


  public class OutgoingViewHolder extends RecyclerView.ViewHolder {

    public TextView text, date, time;

    public OutgoingViewHolder(@NonNull View view) {
      super(view);

      text = view.findViewById(R.id.outgoing_text);
      date = view.findViewById(R.id.date);
      time = view.findViewById(R.id.time);
    }

  }

  public class IncomingViewHolder extends RecyclerView.ViewHolder {

    public TextView text, name, date, time;

    public IncomingViewHolder(@NonNull View view) {
      super(view);

      // Both chat layouts use the ids date and time, so each holder looks them up within its own
      // inflated view.
      name = view.findViewById(R.id.name);
      text = view.findViewById(R.id.incoming_text);
      date = view.findViewById(R.id.date);
      time = view.findViewById(R.id.time);
    }

  }

}
