// Part of the library server replacement (see LibraryServer): the endpoints of the profile screens
// (profile, photo, own QR, biodata, address with its region lists, reading partners).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProfileApi {

    static final String[] BIODATA = {"nama", "no_telepon", "pekerjaan", "pendidikan", "gender", "tgl_lahir", "tgl"};
    static final String[] ADDRESS = {"alamat", "provinsi", "kota", "kecamatan", "kelurahan",
            "id_provinsi", "id_kota", "id_kecamatan", "id_kelurahan"};

    public static void register(LibraryServer s) {
        // The signed-in user's profile with the number of books read and quotes taken (strings).
        s.route("/api/wl/userProfile", r -> {
            Set<String> read = new HashSet<>();
            for (JSONObject x : s.db.reads) {
                if (x.optString("id_user").equals(r.userId())) read.add(x.optString("id_konten"));
            }
            int quotes = 0;
            for (JSONObject q : s.db.quotes) {
                if (q.optString("id_user").equals(r.userId())) quotes++;
            }
            JSONObject data = new JSONObject().put("id_user", r.userId()).put("username", r.user.optString("username"))
                    .put("photo", r.user.optString("photo"));
            for (String k : BIODATA) data.put(k, r.user.optString(k));
            for (String k : ADDRESS) data.put(k, r.user.optString(k));
            return Db.reply(200, "OK").put("books_read", String.valueOf(read.size()))
                    .put("books_quote", String.valueOf(quotes)).put("data", data);
        });

        // Profile photos by file name (ProfileFragment loads <host>/prod/img/profil/<photo>).
        s.prefix("/prod/img/profil/", r -> s.file(r.path.substring("/prod/img/profil/".length())));

        // A new photo: multipart part "photo"; stored under a new name, so its url changes.
        s.route("/api/wl/updatePhotoProfile", r -> {
            byte[] photo = r.files.get("photo");
            if (photo == null || photo.length == 0) return Db.reply(300, "Foto tidak ditemukan");
            String name = r.userId() + "-" + s.db.newId() + ".jpg";
            s.db.files.put(name, photo);
            r.user.put("photo", name);
            return Db.reply(200, "Foto profil diperbarui").put("url", s.db.fileUrl(name));
        });

        // The text of the user's own QR code, which a partner scans (addFriendList).
        s.route("/api/wl/generateQR", r -> Db.reply(200, "OK").put("qr", r.user.optString("qr")));

        // The seven biodata fields; the name is required.
        s.route("/api/wl/updateBiodata", r -> {
            if (r.param("nama", "").trim().isEmpty()) return Db.reply(300, "Nama wajib diisi");
            for (String k : BIODATA) {
                if (r.param(k) != null) r.user.put(k, r.param(k));
            }
            return Db.reply(200, "Biodata berhasil disimpan");
        });

        // The address as AddressFragment reads it ("-" no street, "N/A" no region, "0" no id).
        s.route("/api/wl/userDetail", r -> {
            JSONObject data = new JSONObject();
            for (String k : ADDRESS) data.put(k, r.user.optString(k));
            return Db.reply(200, "OK").put("data", data);
        });

        // Region lists: provinces, then the cities of a province, districts of a city, villages of a district (id).
        s.route("/api/wl/provinsi", r -> regions(s.db.provinces));
        s.route("/api/wl/kota", r -> {
            JSONObject province = find(s.db.provinces, r.param("id"));
            return province == null ? Db.reply(404, "Provinsi tidak dikenal") : regions(children(province, "kota"));
        });
        s.route("/api/wl/kecamatan", r -> {
            JSONObject city = city(s.db, r.param("id"));
            return city == null ? Db.reply(404, "Kota tidak dikenal") : regions(children(city, "kecamatan"));
        });
        s.route("/api/wl/kelurahan", r -> {
            JSONObject district = district(s.db, r.param("id"));
            return district == null ? Db.reply(404, "Kecamatan tidak dikenal") : regions(children(district, "kelurahan"));
        });

        // The address: street and the four region ids, which must lie inside each other.
        s.route("/api/wl/updateAddress", r -> {
            if (r.param("alamat", "").trim().isEmpty()) return Db.reply(300, "Alamat wajib diisi");
            JSONObject province = find(s.db.provinces, r.param("id_provinsi"));
            JSONObject city = province == null ? null : find(children(province, "kota"), r.param("id_kota"));
            JSONObject district = city == null ? null : find(children(city, "kecamatan"), r.param("id_kecamatan"));
            JSONObject village = district == null ? null : find(children(district, "kelurahan"), r.param("id_kelurahan"));
            if (village == null) return Db.reply(300, "Lengkapi provinsi, kota, kecamatan dan kelurahan");
            JSONObject[] chain = {province, city, district, village};
            String[] levels = {"provinsi", "kota", "kecamatan", "kelurahan"};
            for (int i = 0; i < 4; i++) {
                r.user.put(levels[i], chain[i].getString("nama")).put("id_" + levels[i], chain[i].getString("id"));
            }
            r.user.put("alamat", r.param("alamat"));
            return Db.reply(200, "Alamat berhasil disimpan");
        });

        // Adds the user whose QR text is "qr" as a reading partner, both ways.
        s.route("/api/wl/addFriendList", r -> {
            JSONObject friend = null;
            for (JSONObject u : s.db.users.values()) {
                if (u.optString("qr").equals(r.param("qr", ""))) friend = u;
            }
            if (friend == null) return Db.reply(300, "Kode QR tidak dikenal");
            String friendId = friend.getString("id_user");
            if (friendId.equals(r.userId())) return Db.reply(300, "Tidak bisa menambahkan diri sendiri");
            if (!Db.set(s.db.partners, r.userId()).add(friendId)) {
                return Db.reply(300, friend.getString("nama") + " sudah menjadi teman baca");
            }
            Db.set(s.db.partners, friendId).add(r.userId());
            // Told to the added user (ChatService: BROADCAST_ADD_QR closes their open scanner).
            s.db.event(friendId, new JSONObject().put("type", "partner").put("title", "Teman baca")
                    .put("message", r.user.optString("nama") + " menambahkan Anda sebagai teman baca"));
            return Db.reply(200, friend.getString("nama") + " kini teman baca Anda");
        });

        // The user's reading partners: page, limit; total (all partners), show (rows in this page).
        s.route("/api/wl/friendList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (String id : Db.set(s.db.partners, r.userId())) {
                JSONObject u = s.db.users.get(id);
                rows.add(new JSONObject().put("id_friend", id).put("qr", u.optString("qr"))
                        .put("nama", u.optString("nama")).put("gender", u.optString("gender"))
                        .put("url", s.db.fileUrl(u.optString("photo")))
                        .put("aplikasi", u.optString("aplikasi", "Perpustakaan")));
            }
            return Db.page(rows, r, "total", "show");
        });
    }

    /** {code, msg, data:[{id, nama}]} */
    static JSONObject regions(List<JSONObject> list) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject x : list) data.put(new JSONObject().put("id", x.getString("id")).put("nama", x.getString("nama")));
        return Db.reply(200, "OK").put("data", data);
    }

    static List<JSONObject> children(JSONObject region, String key) throws Exception {
        return Db.list(region.getJSONArray(key));
    }

    static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject x : list) {
            if (x.optString("id").equals(id)) return x;
        }
        return null;
    }

    static JSONObject city(Db db, String id) throws Exception {
        for (JSONObject p : db.provinces) {
            JSONObject c = find(children(p, "kota"), id);
            if (c != null) return c;
        }
        return null;
    }

    static JSONObject district(Db db, String id) throws Exception {
        for (JSONObject p : db.provinces) {
            for (JSONObject c : children(p, "kota")) {
                JSONObject d = find(children(c, "kecamatan"), id);
                if (d != null) return d;
            }
        }
        return null;
    }
}
