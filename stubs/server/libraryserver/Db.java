// Part of the library server replacement (see LibraryServer): the data, in memory, seeded from
// library-seed.json (stubs/data). Plain public collections; the *Api classes read and change them.
// Books are served as small real PDF files of their pages, encrypted the way LocalStore.decryptFile reads them.
package libraryserver;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class Db {

    public final String address;
    /** id_user → user: id_user, username, password, nama, level, photo, qr, biodata and address fields. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** id → book: id, judul, penulis, penerbit, tahun_terbit, isbn, sinopsis, stok, qty, harga, diskon (per copy, when
     *  there is one), halaman_romawi, id_kategori, id_sub_kategori, nama_android_file, the reader settings
     *  copyDaftarPustaka, copyTextInfo, bacakan (1 may be read aloud), bahasa ("id-id", "en-us"), the six *_style
     *  citations, pages (array of page texts). */
    public final Map<String, JSONObject> books = new LinkedHashMap<>();
    /** Seed lists: sections {id, nama, books[ids]}, categories {id_kategori, nama_kategori, sub[{id_sub_kategori,
     *  nama_sub_kategori}]}, banners {url_banner, url_link (optional)}, provinces {id, nama, kota[{id, nama, kecamatan[{id, nama,
     *  kelurahan[{id, nama}]}]}]}, paymentTypes (as seeded). */
    public final List<JSONObject> sections, categories, banners, provinces, paymentTypes;
    /** token → id_user */
    public final Map<String, String> tokens = new HashMap<>();
    /** Loans: id_pinjam, id_user, id_konten, page_index, nama_anotasi ("0" = none), file_anotasi, returned (boolean). */
    public final List<JSONObject> loans = new ArrayList<>();
    /** id_user → (id_konten → qty) */
    public final Map<String, Map<String, Integer>> carts = new HashMap<>();
    /** id_user → partner ids; id_user → favourite book ids */
    public final Map<String, Set<String>> partners = new HashMap<>(), favorites = new HashMap<>();
    /** Orders {id, id_user, nomor_po, total_harga, diskon_rupiah, grand_total, kode_unik, sts, tgl_input, jenis, token},
     *  quotes {id_user, id_konten, text, page}, reads {id_baca, id_user, id_konten, start and
     *  last (its opening and its last status update or return, ms), status}, content requests. */
    public final List<JSONObject> orders = new ArrayList<>(), quotes = new ArrayList<>(), reads = new ArrayList<>(),
            contentRequests = new ArrayList<>();
    /** Discussion sessions: id_session → {id_session, id_konten, id_owner, members [ids who joined], invited [ids]}. */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** id_user → events waiting for that user's ChatService. */
    public final Map<String, List<JSONObject>> events = new HashMap<>();
    /** Stored files (uploads, photos, covers, books), served at /files/<name>. */
    public final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1000;

    public Db(String address) {
        this.address = address;
        try (InputStream in = Db.class.getResourceAsStream("/library-seed.json")) {
            JSONObject seed = new JSONObject(new String(Req.readAll(in), StandardCharsets.UTF_8));
            for (JSONObject u : list(seed.getJSONArray("users"))) {
                users.put(u.getString("id_user"), u);
                u.put("photo", u.getString("id_user") + ".png");
                files.put(u.getString("photo"), png(new Color(0x3F51B5)));
                set(partners, u.getString("id_user"));
            }
            for (JSONObject b : list(seed.getJSONArray("books"))) {
                books.put(b.getString("id"), b);
                files.put("cover" + b.getString("id") + ".png", png(new Color(0x009688)));
            }
            sections = list(seed.getJSONArray("sections"));
            categories = list(seed.getJSONArray("categories"));
            banners = list(seed.getJSONArray("banners"));
            for (int i = 0; i < banners.size(); i++) {
                files.put(banners.get(i).getString("url_banner"), png(new Color(0xFF9800 - 0x6000 * i)));
            }
            provinces = list(seed.getJSONArray("provinces"));
            paymentTypes = list(seed.getJSONArray("paymentTypes"));
        } catch (Exception e) {
            throw new IllegalStateException("seed data", e);
        }
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Signs in: a new token, or null for a wrong username or password. */
    public String login(String username, String password) {
        for (JSONObject u : users.values()) {
            if (u.optString("username").equals(username) && u.optString("password").equals(password)) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.optString("id_user"));
                return token;
            }
        }
        return null;
    }

    public JSONObject userByToken(String token) {
        String id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** The URL of a stored file. */
    public String fileUrl(String name) {
        return address + "/files/" + name;
    }

    public String coverUrl(String bookId) {
        return fileUrl("cover" + bookId + ".png");
    }

    /** The user's loan of a book that is not returned yet, or null. */
    public JSONObject loan(String userId, String bookId) {
        for (JSONObject l : loans) {
            if (l.optString("id_user").equals(userId) && l.optString("id_konten").equals(bookId) && !l.optBoolean("returned")) {
                return l;
            }
        }
        return null;
    }

    /** Queues an event for a user's ChatService. */
    public void event(String userId, JSONObject event) {
        events.computeIfAbsent(userId, k -> new ArrayList<>()).add(event);
    }

    public static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    /** {code, msg} */
    public static JSONObject reply(int code, String msg) {
        try {
            return new JSONObject().put("code", code).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page of rows (fields page from 1, limit 10 unless given) as {code, msg, data}, with the number of all rows
     *  and of the rows in this page under the names the list's reader uses. */
    public static JSONObject page(List<JSONObject> rows, Req r, String allName, String shownName) throws JSONException {
        int page = r.intParam("page", 1), limit = r.intParam("limit", 10);
        JSONArray data = new JSONArray();
        for (int i = Math.max(0, (page - 1) * limit); i < rows.size() && i < page * limit; i++) data.put(rows.get(i));
        return reply(200, "OK").put(allName, rows.size()).put(shownName, data.length()).put("data", data);
    }

    /** A book as the content lists read it (ContentScrollAdapter, ContentHomeAdapter). */
    public JSONObject bookRow(String bookId) throws JSONException {
        JSONObject b = books.get(bookId);
        return new JSONObject().put("id_konten", bookId).put("judul", b.optString("judul"))
                .put("penulis", b.optString("penulis")).put("penerbit", b.optString("penerbit"))
                .put("img_file", coverUrl(bookId)).put("cover_file", coverUrl(bookId))
                .put("stok", b.optInt("stok")).put("qty", b.optInt("qty"));
    }

    public static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** The book's pages as a PDF, encrypted as LocalStore.decryptFile reads it (AES, key from SHA-1 of its key text). */
    public byte[] encryptedBook(String bookId) throws Exception {
        JSONArray pages = books.get(bookId).getJSONArray("pages");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages.length(); i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 12);
                    text.newLineAtOffset(50, 700);
                    text.showText(pages.getString(i));
                    text.endText();
                }
            }
            doc.save(pdf);
        }
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest("DECRYPTION_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(pdf.toByteArray());
    }

    /** A small solid placeholder image. */
    public static byte[] png(Color color) throws Exception {
        BufferedImage image = new BufferedImage(24, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 24, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
