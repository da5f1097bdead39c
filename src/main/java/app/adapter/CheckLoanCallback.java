/*
 * Handles the server reply to a loan check started by CheckLoanClickListener, and reaches the
 * adapter, the two JSON objects and the row position through that listener. Code 200 with a
 * positive valid opens the Reader. Code 200 with valid of zero or less shows msg and removes the
 * row. Any other code only shows msg.
 */
package app.adapter;

import android.content.Intent;
import android.widget.Toast;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckLoanCallback implements LocalStore.ApiCallback {
    public final CheckLoanClickListener listener;

    public CheckLoanCallback(CheckLoanClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(JSONObject result) {

        try {

            // A missing code, valid or msg field throws JSONException, which is printed and leaves
            // the shelf unchanged.
            int code = result.getInt("code");

            if (code == 200) {

                int valid = result.getInt("valid");

                if (valid > 0) {

                    Intent intent = new Intent(listener.adapter.context, Reader.class);
                    intent.putExtra("read_mode", false);
                    // Both objects travel as JSON strings, the book info under "data" and the
                    // annotation and reading settings under "result".
                    intent.putExtra("data", listener.dataJson.toString());
                    intent.putExtra("result", listener.resultJson.toString());

                    listener.adapter.context.startActivity(intent);
                } else {

                    // a loan that is no longer valid is dropped from the shelf
                    Toast.makeText(listener.adapter.context, result.getString("msg"), Toast.LENGTH_SHORT).show();

                    listener.adapter.items.remove(listener.position);

                    listener.adapter.notifyItemRemoved(listener.position);
                    // Rebinding from the removed index onward gives the rows that moved up new
                    // listeners with their new positions.
                    listener.adapter.notifyItemRangeChanged(listener.position, listener.adapter.getItemCount());
                }
            } else {

                Toast.makeText(listener.adapter.context, result.getString("msg"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject result) {
        // An auth error logs the user out through LocalStore instead of showing a message.
        listener.adapter.api.broadcastLogout();
    }
}
