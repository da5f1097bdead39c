// Part of the library server replacement (see LibraryServer): the endpoints of the donation screens
// (donation catalogue, cart, payment types, checkout).
package libraryserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DonationApi {

    public static void register(LibraryServer s) {
        // The books one can donate: page, limit → total (all rows), show (rows in this page),
        // data [{id, judul, penulis, penerbit, img_file, harga_desimal}].
        s.route("/api/wl/listDonasi", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject b : s.db.books.values()) {
                rows.add(new JSONObject().put("id", b.getString("id")).put("judul", b.optString("judul"))
                        .put("penulis", b.optString("penulis")).put("penerbit", b.optString("penerbit"))
                        .put("img_file", s.db.coverUrl(b.getString("id"))).put("harga_desimal", rupiah(b.optInt("harga"))));
            }
            return Db.page(rows, r, "total", "show");
        });

        // Puts copies of a book in the user's cart: id_konten, qty.
        s.route("/api/wl/setTroli2", r -> {
            String bookId = r.param("id_konten", "");
            if (!s.db.books.containsKey(bookId)) return Db.reply(404, "Buku tidak ditemukan");
            cart(s.db, r).merge(bookId, r.intParam("qty", 1), Integer::sum);
            return Db.reply(200, "Buku ditambahkan ke keranjang");
        });

        // Takes a book out of the user's cart: id_konten → total (the cart's new total).
        s.route("/api/wl/deleteTroli", r -> {
            if (cart(s.db, r).remove(r.param("id_konten", "")) == null) return Db.reply(404, "Buku tidak ada di keranjang");
            return Db.reply(200, "Buku dihapus dari keranjang").put("total", totals(s.db, r)[2]);
        });

        // The user's cart: data [{id_konten, judul, penulis, penerbit, harga_desimal, qty, img_file}],
        // sub_total, diskon, total.
        s.route("/api/wl/listTroli", r -> {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, Integer> row : cart(s.db, r).entrySet()) {
                JSONObject b = s.db.books.get(row.getKey());
                data.put(new JSONObject().put("id_konten", row.getKey()).put("judul", b.optString("judul"))
                        .put("penulis", b.optString("penulis")).put("penerbit", b.optString("penerbit"))
                        .put("harga_desimal", rupiah(b.optInt("harga"))).put("qty", String.valueOf(row.getValue()))
                        .put("img_file", s.db.coverUrl(row.getKey())));
            }
            int[] totals = totals(s.db, r);
            return Db.reply(200, "OK").put("data", data).put("sub_total", totals[0]).put("diskon", totals[1])
                    .put("total", totals[2]);
        });

        // The payment types as seeded: total, data [{id, nama (the payment method), provider, fee (fixed),
        // persen (percentage of the total)}].
        s.route("/api/wl/getPaymentType", r ->
                Db.reply(200, "OK").put("total", s.db.paymentTypes.size()).put("data", new JSONArray(s.db.paymentTypes)));

        // Checks out the cart (JSON body with id_payment; the amounts come from the cart and that payment type):
        // an unpaid order of the cart's books, the cart emptied → id_po, token.
        s.route("/api/wl/checkOutToken", r -> {
            Map<String, Integer> cart = cart(s.db, r);
            if (cart.isEmpty()) return Db.reply(300, "Keranjang masih kosong");
            JSONObject payment = paymentType(s.db, r.param("id_payment", ""));
            if (payment == null) return Db.reply(404, "Metode pembayaran tidak ditemukan");
            int[] totals = totals(s.db, r);
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Integer> row : cart.entrySet()) {
                items.put(new JSONObject().put("id_konten", row.getKey()).put("qty", row.getValue()));
            }
            JSONObject order = order(s.db, r, payment, totals[0], totals[1], "DONASI_BUKU").put("items", items);
            cart.clear();
            return Db.reply(200, "Pesanan dibuat").put("id_po", order.getString("id")).put("token", order.getString("token"));
        });

        // A donation of points: nilai, id_payment (the fee comes from that payment type) → an unpaid order of that
        // value → id_po, token.
        s.route("/api/wl/checkOutTokenDonasiPoin", r -> {
            int value = r.intParam("nilai", 0);
            if (value <= 0) return Db.reply(300, "Nilai donasi tidak valid");
            JSONObject payment = paymentType(s.db, r.param("id_payment", ""));
            if (payment == null) return Db.reply(404, "Metode pembayaran tidak ditemukan");
            JSONObject order = order(s.db, r, payment, value, 0, "DONASI_POIN");
            return Db.reply(200, "Pesanan dibuat").put("id_po", order.getString("id")).put("token", order.getString("token"));
        });
    }

    /** The user's cart: id_konten → qty, in the order the books were added. */
    static Map<String, Integer> cart(Db db, Req r) {
        return db.carts.computeIfAbsent(r.userId(), k -> new LinkedHashMap<>());
    }

    /** The user's cart as {sub_total, diskon, total}; diskon sums the books' discounts per copy (seed "diskon"). */
    static int[] totals(Db db, Req r) {
        int subTotal = 0, discount = 0;
        for (Map.Entry<String, Integer> row : cart(db, r).entrySet()) {
            subTotal += db.books.get(row.getKey()).optInt("harga") * row.getValue();
            discount += db.books.get(row.getKey()).optInt("diskon") * row.getValue();
        }
        return new int[] {subTotal, discount, subTotal - discount};
    }

    static JSONObject paymentType(Db db, String id) {
        for (JSONObject p : db.paymentTypes) {
            if (p.optString("id").equals(id)) return p;
        }
        return null;
    }

    /** Adds an unpaid order (sts 0) with the fields the transaction list reads; its fee (kode_unik) is the payment
     *  type's fixed fee plus its percentage of the amount due. */
    static JSONObject order(Db db, Req r, JSONObject payment, int total, int discount, String type) throws Exception {
        int fee = payment.optInt("fee") + (int) Math.round(payment.optDouble("persen") / 100 * (total - discount));
        String id = db.newId();
        JSONObject order = new JSONObject().put("id", id).put("id_user", r.userId()).put("nomor_po", "PO-" + id)
                .put("total_harga", total).put("diskon_rupiah", discount).put("grand_total", total - discount + fee)
                .put("kode_unik", fee).put("sts", 0)
                .put("tgl_input", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()))
                .put("jenis", type).put("id_payment", payment.optString("id")).put("provider", payment.optString("provider"))
                .put("token", UUID.randomUUID().toString());
        db.orders.add(order);
        return order;
    }

    static String rupiah(int value) {
        return String.format(Locale.ROOT, "Rp. %,d", value);
    }
}
