// Part of the library server replacement (see LibraryServer): the endpoints of the reader screens (book file,
// read session, text copy quota, annotations, readers of a book, discussions and the ChatService's two calls).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReaderApi {

    public static void register(LibraryServer s) {
        // The book file, encrypted as LocalStore.decryptFile reads it (Reader's Ion download).
        s.prefix("/api/wl/requestKonten/", r -> {
            String bookId = r.path.substring("/api/wl/requestKonten/".length());
            if (r.user == null) return new Raw(401, "text/plain", new byte[0]);
            if (!s.db.books.containsKey(bookId)) return new Raw(404, "text/plain", new byte[0]);
            return new Raw(200, "application/octet-stream", s.db.encryptedBook(bookId));
        });

        // Closes a read session (its time is kept for the top readers' durasi): id_konten, id_baca, page_index (kept
        // on the user's loan for the next opening).
        s.route("/api/wl/bookReturn", r -> {
            JSONObject read = read(s.db, r);
            if (read == null) return Db.reply(404, "Sesi baca tidak ditemukan");
            read.put("status", 0).put("last", System.currentTimeMillis());
            JSONObject loan = s.db.loan(r.userId(), r.param("id_konten", ""));
            if (loan != null) loan.put("page_index", r.intParam("page_index", 0));
            return Db.reply(200, "Sesi baca selesai");
        });

        // Ends a read session that failed or went idle: id_baca.
        s.route("/api/wl/bookReturnError", r -> {
            JSONObject read = read(s.db, r);
            if (read == null) return Db.reply(404, "Sesi baca tidak ditemukan");
            read.put("status", 0);
            return Db.reply(200, "Sesi baca diakhiri");
        });

        // Whether the user is still reading (the read's time so far is kept): id_baca, status (1 active, 0 idle).
        s.route("/api/wl/updateReadStatus", r -> {
            JSONObject read = read(s.db, r);
            if (read == null) return Db.reply(404, "Sesi baca tidak ditemukan");
            read.put("status", r.intParam("status", 0)).put("last", System.currentTimeMillis());
            return Db.reply(200, "OK");
        });

        // Text copy quota of a book: a tenth of its pages (at least one) per user. type "check": id_konten, total
        // (pages) → sisa; type "input": also page, text → the copy is stored as the user's quote.
        s.route("/api/wl/copyTextInfo", r -> {
            String bookId = r.param("id_konten", "");
            if (!s.db.books.containsKey(bookId)) return Db.reply(404, "Buku tidak ditemukan");
            int used = 0;
            for (JSONObject q : s.db.quotes) {
                if (q.optString("id_user").equals(r.userId()) && q.optString("id_konten").equals(bookId)) used++;
            }
            int left = Math.max(1, r.intParam("total", 0) / 10) - used;
            if (left <= 0) return Db.reply(300, "Kuota salin teks untuk buku ini sudah habis");
            if (r.param("type", "").equals("input")) {
                s.db.quotes.add(new JSONObject().put("id_user", r.userId()).put("id_konten", bookId)
                        .put("text", r.param("text", "")).put("page", r.param("page", "")));
                return Db.reply(200, "Teks tersalin");
            }
            return Db.reply(200, "OK").put("sisa", String.valueOf(left));
        });

        // Keeps the user's annotations of a book (XFDF file_anotasi, id_konten) on the loan, which names them to
        // requestBaca and the shelf (nama_anotasi, file_anotasi).
        s.route("/api/wl/saveAnotasiUpload", r -> {
            JSONObject loan = s.db.loan(r.userId(), r.param("id_konten", ""));
            byte[] file = r.files.get("file_anotasi");
            if (loan == null || file == null) return Db.reply(300, "Anotasi hanya disimpan untuk buku yang dipinjam");
            String stored = "anotasi" + r.userId() + "-" + loan.getString("id_konten") + ".xfdf";
            s.db.files.put(stored, file);
            loan.put("nama_anotasi", r.fileNames.get("file_anotasi")).put("file_anotasi", s.db.fileUrl(stored));
            return Db.reply(200, "Anotasi tersimpan");
        });

        // Drops the user's saved annotations of a book: id_konten.
        s.route("/api/wl/userAnotasiDelete", r -> {
            JSONObject loan = s.db.loan(r.userId(), r.param("id_konten", ""));
            if (loan != null) {
                s.db.files.remove("anotasi" + r.userId() + "-" + loan.getString("id_konten") + ".xfdf");
                loan.put("nama_anotasi", "0").put("file_anotasi", "");
            }
            return Db.reply(200, "OK");
        });

        // Shares one annotation (JSON file annot, filename, id_content) with a reading partner (id_friend).
        s.route("/api/wl/userSendAnnot", r -> {
            JSONObject friend = s.db.users.get(r.param("id_friend", ""));
            JSONObject book = s.db.books.get(r.param("id_content", ""));
            if (friend == null || book == null || r.files.get("annot") == null) return Db.reply(404, "Teman baca atau buku tidak ditemukan");
            String stored = "annot" + s.db.newId() + "-" + r.param("filename", "");
            s.db.files.put(stored, r.files.get("annot"));
            s.db.event(friend.getString("id_user"), new JSONObject().put("type", "annotation")
                    .put("url", s.db.fileUrl(stored)).put("filename", r.param("filename", ""))
                    .put("id_konten", book.getString("id")).put("title", "Anotasi dari " + r.user.optString("nama"))
                    .put("message", r.user.optString("nama") + " membagikan anotasi buku " + book.optString("judul")));
            return Db.reply(200, "Anotasi terkirim ke " + friend.optString("nama"));
        });

        // The other users reading or holding a book: id_konten → count, data [{id_user, nama, image_url, selected}].
        s.route("/api/wl/findReaders", r -> {
            String bookId = r.param("id_konten", "");
            Map<String, JSONObject> rows = new LinkedHashMap<>();
            for (JSONObject u : s.db.users.values()) {
                String id = u.getString("id_user");
                boolean reading = s.db.loan(id, bookId) != null;
                for (JSONObject read : s.db.reads) {
                    reading |= read.optString("id_user").equals(id) && read.optString("id_konten").equals(bookId)
                            && read.optInt("status") == 1;
                }
                if (reading && !id.equals(r.userId())) {
                    rows.put(id, new JSONObject().put("id_user", id).put("nama", u.optString("nama"))
                            .put("image_url", s.db.fileUrl(u.optString("photo"))).put("selected", "0"));
                }
            }
            return Db.reply(200, "OK").put("count", rows.size()).put("data", new JSONArray(rows.values()));
        });

        // Opens a discussion (JSON: id_konten, message, data [the chosen findReaders rows]) → session; each chosen
        // reader gets an invitation event.
        s.route("/api/wl/sendDiscussionInvitation", r -> {
            JSONObject book = s.db.books.get(r.param("id_konten", ""));
            JSONArray chosen = r.json == null ? null : r.json.optJSONArray("data");
            if (book == null || chosen == null || chosen.length() == 0) return Db.reply(300, "Pilih pembaca yang diundang");
            JSONObject session = new JSONObject().put("id_session", s.db.newId()).put("id_konten", book.getString("id"))
                    .put("id_owner", r.userId()).put("members", new JSONArray().put(r.userId())).put("invited", new JSONArray());
            s.db.sessions.put(session.getString("id_session"), session);
            for (int i = 0; i < chosen.length(); i++) {
                String id = chosen.getJSONObject(i).optString("id_user");
                if (!s.db.users.containsKey(id)) continue;
                session.getJSONArray("invited").put(id);
                s.db.event(id, event(r, "invitation", session).put("sender_image", s.db.fileUrl(r.user.optString("photo")))
                        .put("title", "Undangan diskusi buku " + book.optString("judul")).put("message", r.param("message", "")));
            }
            return Db.reply(200, "Undangan terkirim").put("session", session.getString("id_session"));
        });

        // Joins a discussion the user was invited to: id_session; the members hear of it.
        s.route("/api/wl/acceptDiscussionInvitation", r -> {
            JSONObject session = s.db.sessions.get(r.param("id_session", ""));
            if (session == null) return Db.reply(404, "Diskusi tidak ditemukan");
            if (!has(session.getJSONArray("invited"), r.userId())) return Db.reply(300, "Anda tidak diundang ke diskusi ini");
            if (!has(session.getJSONArray("members"), r.userId())) session.getJSONArray("members").put(r.userId());
            tell(s.db, r, session, event(r, "accept", session).put("title", "Diskusi")
                    .put("message", r.user.optString("nama") + " bergabung dalam diskusi"));
            return Db.reply(200, "Anda bergabung dalam diskusi");
        });

        // The user's discussions of a book: page, limit, id_konten → total, show, data [{id_session, nama (who
        // opened it), image_url, member (count)}].
        s.route("/api/wl/discussionList", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject session : s.db.sessions.values()) {
                if (!session.getString("id_konten").equals(r.param("id_konten", ""))
                        || !has(session.getJSONArray("members"), r.userId())) continue;
                JSONObject owner = s.db.users.get(session.getString("id_owner"));
                rows.add(new JSONObject().put("id_session", session.getString("id_session")).put("nama", owner.optString("nama"))
                        .put("image_url", s.db.fileUrl(owner.optString("photo")))
                        .put("member", String.valueOf(session.getJSONArray("members").length())));
            }
            return Db.page(rows, r, "total", "show");
        });

        // Leaves a discussion: id_session, name; the members left hear of it.
        s.route("/api/wl/exitDiscussion", r -> {
            JSONObject session = s.db.sessions.get(r.param("id_session", ""));
            if (session == null) return Db.reply(404, "Diskusi tidak ditemukan");
            JSONArray members = session.getJSONArray("members");
            for (int i = members.length() - 1; i >= 0; i--) {
                if (members.getString(i).equals(r.userId())) members.remove(i);
            }
            tell(s.db, r, session, event(r, "exit", session).put("title", "Diskusi")
                    .put("message", r.param("name", r.user.optString("nama")) + " keluar dari diskusi"));
            return Db.reply(200, "Anda keluar dari diskusi");
        });

        // ChatService: one chat message (id_session, id_konten, message) from a member to the other members.
        s.route("/api/wl/sendDiscussionMessage", r -> {
            JSONObject session = s.db.sessions.get(r.param("id_session", ""));
            if (session == null) return Db.reply(404, "Diskusi tidak ditemukan");
            if (!has(session.getJSONArray("members"), r.userId())) return Db.reply(300, "Anda bukan anggota diskusi ini");
            tell(s.db, r, session, event(r, "message", session).put("title", "Pesan dari " + r.user.optString("nama"))
                    .put("message", r.param("message", "")));
            return Db.reply(200, "Pesan terkirim");
        });

        // ChatService: the user's waiting events, oldest first (each is handed out once) → data [{type (message,
        // accept, exit, invitation, annotation), title, message, and the fields of its type}].
        s.route("/api/wl/discussionEvents", r -> {
            List<JSONObject> waiting = s.db.events.remove(r.userId());
            return Db.reply(200, "OK").put("data", new JSONArray(waiting == null ? new ArrayList<>() : waiting));
        });
    }

    /** The read record named by id_baca, or null. */
    static JSONObject read(Db db, Req r) {
        for (JSONObject read : db.reads) {
            if (read.optString("id_baca").equals(r.param("id_baca", ""))) return read;
        }
        return null;
    }

    static boolean has(JSONArray ids, String id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(id)) return true;
        }
        return false;
    }

    /** An event about a session, sent by the requesting user. */
    static JSONObject event(Req r, String type, JSONObject session) throws Exception {
        return new JSONObject().put("type", type).put("id_session", session.getString("id_session"))
                .put("id_konten", session.getString("id_konten")).put("sender_id", r.userId())
                .put("sender_name", r.user.optString("nama"));
    }

    /** Queues the event for every member but the sender. */
    static void tell(Db db, Req r, JSONObject session, JSONObject event) throws Exception {
        JSONArray members = session.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (!members.getString(i).equals(r.userId())) db.event(members.getString(i), event);
        }
    }
}
