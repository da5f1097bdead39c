// Part of the library server replacement (see LibraryServer): the endpoints of the detail screens
// (detailKonten, requestBaca, requestPinjam, submitFavorite, createLink and its landing page, checkProfile,
// updateProfileField).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DetailApi {

    /** The biodata fields a complete profile has, in the order checkProfile asks for them, with their labels. */
    static final Map<String, String> PROFILE_FIELDS = new LinkedHashMap<>();

    static {
        PROFILE_FIELDS.put("no_telepon", "Nomor telepon");
        PROFILE_FIELDS.put("pekerjaan", "Pekerjaan");
        PROFILE_FIELDS.put("pendidikan", "Pendidikan");
        PROFILE_FIELDS.put("gender", "Jenis kelamin");
        PROFILE_FIELDS.put("tgl_lahir", "Tanggal lahir");
    }

    public static void register(LibraryServer s) {
        // A book's detail for ContentDetail (and SentenceSearchAdapter): id_konten → data, related_book, donatur.
        s.route("/api/wl/detailKonten", r -> {
            JSONObject book = s.db.books.get(r.param("id_konten", ""));
            if (book == null) return Db.reply(404, "Buku tidak ditemukan");
            String bookId = book.getString("id");
            JSONObject data = new JSONObject(book.toString());
            data.remove("pages");
            data.put("stok", String.valueOf(book.optInt("stok"))).put("qty", String.valueOf(book.optInt("qty")))
                    .put("cover_file", s.db.coverUrl(bookId))
                    .put("favorite", Db.set(s.db.favorites, r.userId()).contains(bookId) ? "1" : "0");
            JSONArray related = new JSONArray();
            for (JSONObject other : s.db.books.values()) {
                if (!other.getString("id").equals(bookId) && other.optString("id_kategori").equals(book.optString("id_kategori"))) {
                    related.put(s.db.bookRow(other.getString("id")));
                }
            }
            return Db.reply(200, "OK").put("data", data).put("related_book", related).put("donatur", donors(s.db, bookId));
        });

        // Opens a book for reading: id_konten → a read record (id_baca) and the book's reader settings
        // (copyDaftarPustaka, copyTextInfo, bacakan, bahasa); the annotation file and page of the user's open loan of
        // the book, when there is one.
        s.route("/api/wl/requestBaca", r -> {
            JSONObject book = s.db.books.get(r.param("id_konten", ""));
            if (book == null) return Db.reply(404, "Buku tidak ditemukan");
            String bookId = book.getString("id");
            String readId = s.db.newId();
            s.db.reads.add(new JSONObject().put("id_baca", readId).put("id_user", r.userId()).put("id_konten", bookId)
                    .put("start", System.currentTimeMillis()).put("last", System.currentTimeMillis()).put("status", 1));
            JSONObject loan = s.db.loan(r.userId(), bookId);
            String annotName = loan == null ? "0" : loan.optString("nama_anotasi", "0");
            return Db.reply(200, "OK").put("id_baca", readId)
                    .put("nama_anotasi", annotName)
                    .put("file_anotasi", annotName.equals("0") ? "" : loan.optString("file_anotasi"))
                    .put("page_index", loan == null ? 0 : loan.optInt("page_index"))
                    .put("copyDaftarPustaka", book.optInt("copyDaftarPustaka")).put("copyTextInfo", book.optInt("copyTextInfo"))
                    .put("bacakan", book.optInt("bacakan")).put("bahasa", book.optString("bahasa"));
        });

        // Borrows a book: id_konten → one copy less in stock and a loan (id_pinjam, page_index, nama_anotasi).
        s.route("/api/wl/requestPinjam", r -> {
            JSONObject book = s.db.books.get(r.param("id_konten", ""));
            if (book == null) return Db.reply(404, "Buku tidak ditemukan");
            String bookId = book.getString("id");
            if (s.db.loan(r.userId(), bookId) != null) return Db.reply(300, "Buku ini sudah ada di rak Anda");
            if (book.optInt("stok") <= 0) return Db.reply(300, "Stok buku \"" + book.optString("judul") + "\" sedang habis");
            book.put("stok", book.optInt("stok") - 1);
            JSONObject loan = new JSONObject().put("id_pinjam", s.db.newId()).put("id_user", r.userId())
                    .put("id_konten", bookId).put("page_index", 0).put("nama_anotasi", "0").put("file_anotasi", "")
                    .put("returned", false);
            s.db.loans.add(loan);
            return Db.reply(200, "Buku berhasil dipinjam").put("id_pinjam", loan.getString("id_pinjam"))
                    .put("page_index", "0").put("nama_anotasi", "0");
        });

        // Marks or unmarks a book as the user's favourite (detailKonten's "favorite"): id_konten.
        s.route("/api/wl/submitFavorite", r -> {
            String bookId = r.param("id_konten", "");
            if (!s.db.books.containsKey(bookId)) return Db.reply(404, "Buku tidak ditemukan");
            Set<String> favorites = Db.set(s.db.favorites, r.userId());
            boolean added = favorites.add(bookId);
            if (!added) favorites.remove(bookId);
            return Db.reply(200, added ? "Ditambahkan ke favorit" : "Dihapus dari favorit");
        });

        // A share token for the landing page: params ("id_konten=<id>") → token, the params url-safe encoded.
        s.route("/api/wl/createLink", r -> {
            String params = r.param("params", "");
            if (!params.startsWith("id_konten=") || !s.db.books.containsKey(params.substring("id_konten=".length()))) {
                return Db.reply(404, "Buku tidak ditemukan");
            }
            return Db.reply(200, "OK").put("token", token(params));
        });

        // The landing page of a shared link (a browser's, without a session): t (a createLink token) → a redirect
        // (302) to the app's link of the token's book; 404 for a token createLink did not make.
        s.open("/landing-page.php", r -> {
            for (String bookId : s.db.books.keySet()) {
                if (token("id_konten=" + bookId).equals(r.param("t"))) {
                    Raw redirect = new Raw(302, "text/plain", new byte[0]);
                    redirect.location = "bookapp://content_detail?id=" + bookId;
                    return redirect;
                }
            }
            return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });

        // The first missing biodata field: key and data {label, value}; 300 when the profile is complete.
        s.route("/api/wl/checkProfile", r -> {
            for (Map.Entry<String, String> field : PROFILE_FIELDS.entrySet()) {
                String value = r.user.optString(field.getKey(), "-");
                if (value.isEmpty() || value.equals("-")) {
                    return Db.reply(200, "Profil belum lengkap").put("key", field.getKey())
                            .put("data", new JSONObject().put("label", field.getValue()).put("value", ""));
                }
            }
            return Db.reply(300, "Profil sudah lengkap");
        });

        // Saves one biodata field from ProfileFormDialog: field, value.
        s.route("/api/wl/updateProfileField", r -> {
            String field = r.param("field", "");
            String value = r.param("value", "").trim();
            if (!PROFILE_FIELDS.containsKey(field)) return Db.reply(300, "Data profil tidak dikenal");
            if (value.isEmpty() || value.equals("-")) return Db.reply(300, PROFILE_FIELDS.get(field) + " wajib diisi");
            r.user.put(field, value);
            return Db.reply(200, "Profil berhasil disimpan");
        });
    }

    /** createLink's token of its params, the params url-safe encoded. */
    static String token(String params) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(params.getBytes(StandardCharsets.UTF_8));
    }

    /** The users whose paid donations (orders with sts 2) hold the book: nama, qty (copies), photo, url_photo. */
    static JSONArray donors(Db db, String bookId) throws Exception {
        Map<String, Integer> copies = new LinkedHashMap<>();
        for (JSONObject order : db.orders) {
            JSONArray items = order.optJSONArray("items");
            if (items == null || order.optInt("sts") != 2) continue;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optString("id_konten").equals(bookId)) {
                    copies.merge(order.optString("id_user"), item.optInt("qty"), Integer::sum);
                }
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> donor : copies.entrySet()) {
            JSONObject user = db.users.get(donor.getKey());
            if (user == null) continue;
            out.put(new JSONObject().put("nama", user.optString("nama")).put("qty", String.valueOf(donor.getValue()))
                    .put("photo", user.optString("photo", "0")).put("url_photo", db.fileUrl(user.optString("photo"))));
        }
        return out;
    }
}
