// Part of the library server replacement (see LibraryServer): the endpoints of the misc screens
// (transactions, content request, read history, user quotes).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MiscApi {

    /** The order fields listPO and detailPO give. */
    static final String[] PO_FIELDS = {"id", "nomor_po", "total_harga", "diskon_rupiah", "grand_total", "kode_unik", "sts",
            "tgl_input", "jenis"};

    public static void register(LibraryServer s) {
        // The user's orders with one status, newest first: page, status → count, show, data [the fields
        // TransactionAdapter reads].
        s.route("/api/wl/listPO", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : s.db.orders) {
                if (o.optString("id_user").equals(r.userId()) && o.optString("sts").equals(r.param("status", ""))) {
                    rows.add(0, new JSONObject(o, PO_FIELDS));
                }
            }
            return Db.page(rows, r, "count", "show");
        });

        // One of the user's orders for TransactionDetail: id_po → data [listPO's fields, buku [{judul, qty, harga}]].
        s.route("/api/wl/detailPO", r -> {
            for (JSONObject o : s.db.orders) {
                if (o.optString("id").equals(r.param("id_po")) && o.optString("id_user").equals(r.userId())) {
                    JSONArray books = new JSONArray(), items = o.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject book = s.db.books.get(items.getJSONObject(i).getString("id_konten"));
                        books.put(new JSONObject().put("judul", book.optString("judul"))
                                .put("qty", items.getJSONObject(i).optInt("qty")).put("harga", book.optInt("harga")));
                    }
                    return Db.reply(200, "OK").put("data", new JSONObject(o, PO_FIELDS).put("buku", books));
                }
            }
            return Db.reply(404, "Pesanan tidak ditemukan");
        });

        // A request for a book the library lacks: judul, penulis, catatan.
        s.route("/api/wl/usulanKonten", r -> {
            if (r.param("judul", "").trim().isEmpty() || r.param("penulis", "").trim().isEmpty()) {
                return Db.reply(300, "Judul dan penulis wajib diisi");
            }
            s.db.contentRequests.add(new JSONObject().put("id", s.db.newId()).put("id_user", r.userId())
                    .put("judul", r.param("judul")).put("penulis", r.param("penulis"))
                    .put("catatan", r.param("catatan", "")));
            return Db.reply(200, "Usulan buku \"" + r.param("judul") + "\" telah kami terima");
        });

        // The books the user has read (requestBaca records them), last read first: page, limit.
        s.route("/api/wl/listBaca", r -> {
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            for (int i = s.db.reads.size() - 1; i >= 0; i--) {
                JSONObject read = s.db.reads.get(i);
                String bookId = read.optString("id_konten");
                if (read.optString("id_user").equals(r.userId()) && !rows.containsKey(bookId) && s.db.books.containsKey(bookId)) {
                    rows.put(bookId, s.db.bookRow(bookId));
                }
            }
            return Db.page(new ArrayList<>(rows.values()), r, "count", "show");
        });

        // The books the user has quoted from (copyTextInfo input stores the quotes), each with its quotes
        // {text, page} in "kutipan" and their number in "jumlah_kutipan": page, limit.
        s.route("/api/wl/listQuote", r -> {
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            for (JSONObject q : s.db.quotes) {
                String bookId = q.optString("id_konten");
                if (!q.optString("id_user").equals(r.userId()) || !s.db.books.containsKey(bookId)) continue;
                JSONObject row = rows.get(bookId);
                if (row == null) {
                    JSONObject book = s.db.books.get(bookId);
                    row = s.db.bookRow(bookId).put("tahun_terbit", book.optString("tahun_terbit"))
                            .put("isbn", book.optString("isbn")).put("kutipan", new JSONArray());
                    rows.put(bookId, row);
                }
                row.getJSONArray("kutipan").put(new JSONObject().put("text", q.optString("text")).put("page", q.optString("page")));
                row.put("jumlah_kutipan", row.getJSONArray("kutipan").length());
            }
            return Db.page(new ArrayList<>(rows.values()), r, "count", "show");
        });
    }
}
