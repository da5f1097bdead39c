/*
 * Binds each borrowed-book map to a shelf row showing its title, author and cover. Each row gets
 * two listeners that both keep the row's position from this bind. ReturnClickListener gets the
 * loan id. CheckLoanClickListener gets the book id and two JSON objects built here, posts a loan
 * check, and hands the reply to CheckLoanCallback, which opens the Reader or removes the row. The
 * items list, the loading dialog and the LocalStore instance are shared with those classes through
 * this adapter's fields.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ImageTransform;
import app.api.LocalStore;
import app.dialog.LoadingDialog;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public ArrayList<HashMap<String, String>> items;
  public Context context;
  public LoadingDialog dialogBuilder;
  /**
   * One loading dialog is built in the constructor and shared by every row's loan check, which
   * shows it and passes it along with the request.
   */
  public AlertDialog loadingDialog;
  public LocalStore api;
  public BookshelfCallback callback;

  public BookshelfAdapter(ArrayList<HashMap<String, String>> items,
                          Context context,
                          BookshelfCallback callback) {
    this.context = context;
    this.items = items;
    // The click listeners and CheckLoanCallback reach LocalStore through this field, which is set
    // once per adapter.
    this.api = LocalStore.getInstance(context);

    this.callback = callback;

    dialogBuilder = new LoadingDialog(context);
    loadingDialog = dialogBuilder.create();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

    final HashMap<String, String> item = items.get(position);

    String id = item.get("id");
    String judul = item.get("judul_buku");
    String penulis = item.get("nama_penulis");
    // The loan id, not the book id, identifies what a return acts on, while the book id goes to
    // the loan check.
    final String id_pinjam = item.get("id_pinjam");

    try {
      // bookInfo goes to the reader as its "data" extra and dataObject as its "result" extra, by
      // way of CheckLoanClickListener.
      final JSONObject bookInfo = new JSONObject();

      // Android's JSONObject.put removes a key whose value is null, so any key missing from the
      // item map is simply absent from these objects rather than stored as null.
      JSONObject dataObject = new JSONObject();
      dataObject.put("file_anotasi", item.get("url_anotasi"));
      dataObject.put("nama_anotasi", item.get("anotasi"));
      // page_index is always 0 in what is sent from the shelf.
      dataObject.put("page_index", 0);

      dataObject.put("copyDaftarPustaka", item.get("copyDaftarPustaka"));
      dataObject.put("copyTextInfo", item.get("copyTextInfo"));
      dataObject.put("bacakan", item.get("bacakan"));
      dataObject.put("bahasa", item.get("bahasa"));

      bookInfo.put("halaman_romawi", item.get("halaman_romawi"));
      bookInfo.put("penulis", item.get("nama_penulis"));
      bookInfo.put("penerbit", item.get("nama_penerbit"));
      bookInfo.put("isbn", item.get("isbn"));

      bookInfo.put("cover_file", item.get("cover"));
      bookInfo.put("id", item.get("id"));
      bookInfo.put("judul", item.get("judul_buku"));
      bookInfo.put("nama_android_file", item.get("filename"));

      bookInfo.put("tahun_terbit", item.get("tahun_terbit"));

      bookInfo.put("mla_style", item.get("mla_style"));
      bookInfo.put("chicago_style", item.get("chicago_style"));
      bookInfo.put("turabian_style", item.get("turabian_style"));
      bookInfo.put("apa_style", item.get("apa_style"));
      bookInfo.put("harvard_style", item.get("harvard_style"));
      bookInfo.put("ieee_style", item.get("ieee_style"));

      final BookshelfViewHolder viewHolder = (BookshelfViewHolder) holder;

      viewHolder.title.setText(judul);
      viewHolder.author.setText(penulis);

      // fit with centerCrop fills the cover view's measured bounds and crops the overflow, and the
      // transform is applied to that result.
      RequestCreator cover = Picasso.get().load(item.get("cover"));
      cover.fit();
      cover.centerCrop();
      cover.transform(new ImageTransform(22, 0));
      cover.into(viewHolder.cover);

      // Both listeners keep this bind's position, and CheckLoanCallback later removes the item at
      // that index.
      viewHolder.returnButton.setOnClickListener(new ReturnClickListener(this, id_pinjam, position));

      // The argument order matters: bookInfo fills dataJson and dataObject fills resultJson.
      viewHolder.container.setOnClickListener(new CheckLoanClickListener(this, id, bookInfo, dataObject, position));

    } catch (JSONException e) {
      // A JSONException skips the rest of the bind, so the holder would keep the text and
      // listeners from its previous row.
      e.printStackTrace();
    }
  }

  /**
   * Lets the host carry out a book return, given the loan id and the row position.
   */
  public interface BookshelfCallback {
    void onReturnBook(String loanId, int position);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    // Inflated with the parent for layout params but not attached, because RecyclerView attaches
    // holders itself.
    View viewLayout = LayoutInflater.from(context).inflate(R.layout.bookshelf_item, parent, false);
    return new BookshelfViewHolder(viewLayout);
  }

  public class BookshelfViewHolder extends RecyclerView.ViewHolder {

    public ImageView cover;
    public TextView title, author;
    public ImageButton returnButton;
    public RelativeLayout container;

    public BookshelfViewHolder(@NonNull View view) {
      super(view);

      cover = view.findViewById(R.id.bookCover);
      title = view.findViewById(R.id.bookTitle);
      author = view.findViewById(R.id.bookAuthor);
      returnButton = view.findViewById(R.id.btnReturn);
      container = view.findViewById(R.id.container);
    }

  }

}
