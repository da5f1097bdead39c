// Part of the library server replacement (see LibraryServer): the endpoints of the main screens
// (sign-in and sign-out, home, shelf, section and category lists, search).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainApi {

    public static void register(LibraryServer s) {
        // Signs in: username, password → data {id_user, username, nama, token, url_foto, level, max_content, max_day};
        // 300 for a wrong username or password.
        s.open("/api/wl/login", r -> {
            String token = s.db.login(r.param("username", ""), r.param("password", ""));
            if (token == null) return Db.reply(300, "Nama pengguna atau kata sandi salah");
            JSONObject user = s.db.userByToken(token);
            JSONObject data = new JSONObject().put("id_user", user.optString("id_user"))
                    .put("username", user.optString("username")).put("nama", user.optString("nama"))
                    .put("token", token).put("url_foto", s.db.fileUrl(user.optString("photo")))
                    .put("level", user.optString("level")).put("max_content", user.optString("max_content", "3"))
                    .put("max_day", user.optString("max_day", "7"));
            return Db.reply(200, "Selamat datang, " + user.optString("nama")).put("data", data);
        });

        // Signs out: the session's token is dropped (form field dummy).
        s.route("/api/wl/executeLogout", r -> {
            s.db.tokens.remove(r.header("KEY"));
            return Db.reply(200, "Berhasil keluar");
        });

        // The home: banner [{url_banner, url_link when it has one}], kategori [{id_kategori, nama_kategori, data_sub_kategori (a JSON
        // array string of {id_sub_kategori, nama_sub_kategori})}], homepage [{id, nama, data [book rows]}],
        // top_reader [{nama, jumlah_konten, durasi, photo}] (users by the books they read).
        s.route("/api/wl/listHomepage", r -> {
            JSONArray banners = new JSONArray();
            for (JSONObject b : s.db.banners) {
                banners.put(new JSONObject().put("url_banner", s.db.fileUrl(b.getString("url_banner")))
                        .putOpt("url_link", b.opt("url_link")));
            }
            JSONArray categories = new JSONArray();
            for (JSONObject c : s.db.categories) {
                categories.put(new JSONObject().put("id_kategori", c.getString("id_kategori"))
                        .put("nama_kategori", c.getString("nama_kategori"))
                        .put("data_sub_kategori", c.getJSONArray("sub").toString()));
            }
            JSONArray sections = new JSONArray();
            for (JSONObject section : s.db.sections) {
                sections.put(new JSONObject().put("id", section.getString("id")).put("nama", section.getString("nama"))
                        .put("data", new JSONArray(sectionBooks(s.db, section))));
            }
            return Db.reply(200, "OK").put("banner", banners).put("kategori", categories).put("homepage", sections)
                    .put("top_reader", topReaders(s.db));
        });

        // One homepage section's books: id_homepage, page, limit → count (all rows), total (rows in this page), data.
        s.route("/api/wl/listHomepageDetail", r -> {
            for (JSONObject section : s.db.sections) {
                if (section.getString("id").equals(r.param("id_homepage", ""))) {
                    return Db.page(sectionBooks(s.db, section), r, "count", "total");
                }
            }
            return Db.reply(404, "Bagian tidak ditemukan");
        });

        // One category's books, or one of its sub-categories' when id_sub_kategori is given (not "0"):
        // id_kategori, id_sub_kategori, page, limit → count (all rows), total (rows in this page), data.
        s.route("/api/wl/listKategoriDetail", r -> {
            String categoryId = r.param("id_kategori", "");
            String subId = r.param("id_sub_kategori", "0");
            boolean known = false;
            for (JSONObject c : s.db.categories) known |= c.getString("id_kategori").equals(categoryId);
            if (!known) return Db.reply(404, "Kategori tidak ditemukan");
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.db.books.values()) {
                if (b.optString("id_kategori").equals(categoryId)
                        && (subId.isEmpty() || subId.equals("0") || b.optString("id_sub_kategori").equals(subId))) {
                    rows.add(s.db.bookRow(b.getString("id")));
                }
            }
            return Db.page(rows, r, "count", "total");
        });

        // The user's shelf: the loans not returned, each with the book fields BookshelfAdapter reads (the reader
        // settings copyDaftarPustaka, copyTextInfo, bacakan, bahasa are the book's).
        s.route("/api/wl/listPinjam", r -> {
            JSONArray data = new JSONArray();
            for (JSONObject loan : s.db.loans) {
                if (!loan.optString("id_user").equals(r.userId()) || loan.optBoolean("returned")) continue;
                JSONObject b = s.db.books.get(loan.getString("id_konten"));
                JSONObject row = new JSONObject().put("id", b.getString("id")).put("id_pinjam", loan.getString("id_pinjam"))
                        .put("judul_buku", b.optString("judul")).put("nama_penulis", b.optString("penulis"))
                        .put("nama_penerbit", b.optString("penerbit")).put("isbn", b.optString("isbn"))
                        .put("tahun_terbit", b.optString("tahun_terbit")).put("halaman_romawi", String.valueOf(b.optInt("halaman_romawi")))
                        .put("cover", s.db.coverUrl(b.getString("id"))).put("filename", b.optString("nama_android_file"))
                        .put("anotasi", loan.optString("nama_anotasi", "0")).put("url_anotasi", loan.optString("file_anotasi"))
                        .put("copyDaftarPustaka", String.valueOf(b.optInt("copyDaftarPustaka")))
                        .put("copyTextInfo", String.valueOf(b.optInt("copyTextInfo")))
                        .put("bacakan", String.valueOf(b.optInt("bacakan"))).put("bahasa", b.optString("bahasa"));
                for (String style : new String[]{"mla_style", "chicago_style", "turabian_style", "apa_style", "harvard_style", "ieee_style"}) {
                    row.put(style, b.optString(style, "N/A"));
                }
                data.put(row);
            }
            return Db.reply(200, "OK").put("data", data);
        });

        // Whether the user's loan of a book still holds: id_konten → valid (1 or 0).
        s.route("/api/wl/checkPinjam", r -> {
            boolean valid = s.db.loan(r.userId(), r.param("id_konten", "")) != null;
            return Db.reply(200, valid ? "OK" : "Masa pinjam buku ini telah berakhir").put("valid", valid ? 1 : 0);
        });

        // Returns a loan: id_pinjam → the loan ends and the book's stock grows by one.
        s.route("/api/wl/returnPinjam", r -> {
            for (JSONObject loan : s.db.loans) {
                if (loan.optString("id_pinjam").equals(r.param("id_pinjam", "")) && loan.optString("id_user").equals(r.userId())
                        && !loan.optBoolean("returned")) {
                    loan.put("returned", true);
                    JSONObject book = s.db.books.get(loan.getString("id_konten"));
                    book.put("stok", book.optInt("stok") + 1);
                    return Db.reply(200, "Buku berhasil dikembalikan");
                }
            }
            return Db.reply(404, "Pinjaman tidak ditemukan");
        });

        // Word search over titles and authors: page, limit, keyword → total_rows, total_show, data [book rows].
        s.route("/api/wl/searching", r -> {
            String keyword = r.param("keyword", "").trim().toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.db.books.values()) {
                if (!keyword.isEmpty() && (b.optString("judul").toLowerCase().contains(keyword)
                        || b.optString("penulis").toLowerCase().contains(keyword))) {
                    rows.add(s.db.bookRow(b.getString("id")));
                }
            }
            return Db.page(rows, r, "total_rows", "total_show");
        });

        // Sentence search over the pages' text: page, limit, keyword → total_rows, total_show, data [{id, judul,
        // cover, halaman (the page as the book numbers it), hal_txt (the page's text), hal_idx (page index)}].
        s.route("/api/wl/searchingKalimat", r -> {
            String keyword = r.param("keyword", "").trim().toLowerCase();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.db.books.values()) {
                JSONArray pages = b.getJSONArray("pages");
                int roman = b.optInt("halaman_romawi");
                for (int i = 0; i < pages.length() && !keyword.isEmpty(); i++) {
                    if (!pages.getString(i).toLowerCase().contains(keyword)) continue;
                    rows.add(new JSONObject().put("id", b.getString("id")).put("judul", b.optString("judul"))
                            .put("cover", s.db.coverUrl(b.getString("id")))
                            .put("halaman", i < roman ? roman(i + 1) : String.valueOf(i - roman + 1))
                            .put("hal_txt", pages.getString(i)).put("hal_idx", String.valueOf(i)));
                }
            }
            return Db.page(rows, r, "total_rows", "total_show");
        });
    }

    /** The books of a homepage section, as the content lists read them. */
    static List<JSONObject> sectionBooks(Db db, JSONObject section) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray ids = section.getJSONArray("books");
        for (int i = 0; i < ids.length(); i++) {
            if (db.books.containsKey(ids.getString(i))) rows.add(db.bookRow(ids.getString(i)));
        }
        return rows;
    }

    /** The users who have read, most books first: nama, jumlah_konten, durasi (the minutes read: each read from its
     *  start to its last status update or return, summed), photo. */
    static JSONArray topReaders(Db db) throws Exception {
        Map<String, Set<String>> booksRead = new LinkedHashMap<>();
        Map<String, Long> time = new LinkedHashMap<>();
        for (JSONObject read : db.reads) {
            String userId = read.optString("id_user");
            booksRead.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(read.optString("id_konten"));
            time.merge(userId, read.optLong("last") - read.optLong("start"), Long::sum);
        }
        List<String> ranked = new ArrayList<>(booksRead.keySet());
        ranked.sort((a, b) -> booksRead.get(b).size() - booksRead.get(a).size());
        JSONArray out = new JSONArray();
        for (String userId : ranked) {
            JSONObject user = db.users.get(userId);
            if (user == null) continue;
            out.put(new JSONObject().put("nama", user.optString("nama"))
                    .put("jumlah_konten", String.valueOf(booksRead.get(userId).size()))
                    .put("durasi", time.get(userId) / 60000 + " menit").put("photo", db.fileUrl(user.optString("photo"))));
        }
        return out;
    }

    /** A front-matter page number in lower-case roman numerals. */
    static String roman(int n) {
        String[] numerals = {"x", "ix", "v", "iv", "i"};
        int[] values = {10, 9, 5, 4, 1};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            for (; n >= values[i]; n -= values[i]) out.append(numerals[i]);
        }
        return out.toString();
    }
}
