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

    public static void register(LibraryServer s) {
        // The user's orders with one status, newest first: page, status (limit 10 unless given).
        s.route("/api/wl/listPO", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject o : s.db.orders) {
                if (o.optString("id_user").equals(r.userId()) && o.optString("sts").equals(r.param("status", ""))) {
                    rows.add(0, o);
                }
            }
            return paged(rows, r);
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
                    rows.put(bookId, bookRow(s.db, bookId));
                }
            }
            return paged(new ArrayList<>(rows.values()), r);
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
                    row = bookRow(s.db, bookId).put("tahun_terbit", book.optString("tahun_terbit"))
                            .put("isbn", book.optString("isbn")).put("kutipan", new JSONArray());
                    rows.put(bookId, row);
                }
                row.getJSONArray("kutipan").put(new JSONObject().put("text", q.optString("text")).put("page", q.optString("page")));
                row.put("jumlah_kutipan", row.getJSONArray("kutipan").length());
            }
            return paged(new ArrayList<>(rows.values()), r);
        });
    }

    /** A book as the content lists read it (ContentScrollAdapter). */
    static JSONObject bookRow(Db db, String bookId) throws Exception {
        JSONObject b = db.books.get(bookId);
        return new JSONObject().put("id_konten", bookId).put("judul", b.optString("judul"))
                .put("penulis", b.optString("penulis")).put("penerbit", b.optString("penerbit"))
                .put("img_file", db.coverUrl(bookId)).put("cover_file", db.coverUrl(bookId))
                .put("stok", b.optInt("stok")).put("qty", b.optInt("qty"));
    }

    /** {code, msg, count (all rows), show (rows in this page), data}. */
    static JSONObject paged(List<JSONObject> rows, Req r) throws Exception {
        JSONArray data = Db.page(rows, r.intParam("page", 1), r.intParam("limit", 10));
        return Db.reply(200, "OK").put("count", rows.size()).put("show", data.length()).put("data", data);
    }
}
