/*
 * Builds a printable receipt for one sale in two forms: HTML placed into the sales-receipt.html
 * asset, and matching plain text. All the work happens in the constructor. It reads the sale
 * header, then its lines, through Store.rows, and appends to both builders in the same order so
 * the two forms list the same details. Money strings come from Till.k and Store.money.
 */
package ke.co.nurubiashara.dukabora;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

final class SalesReceipt {
    /**
     * Complete HTML page: the template with its {{content}} placeholder replaced by the generated
     * body.
     */
    final String html;
    final String text;

    SalesReceipt(Till till, String id) throws IOException {
        Store store = till.shop;
        // The LEFT JOIN keeps sales that have no receipt_details row, and coalesce turns the
        // missing phone and location into empty strings.
        List<String[]> found = store.rows("SELECT sold,method,total,coalesce(phone,''),coalesce(location,''),cash_given FROM sale LEFT JOIN receipt_details ON sale_id=sale.id WHERE sale.id=?", id);
        Store.check(!found.isEmpty(), "Receipt not found.");
        String[] sale = found.get(0);
        // sold must be an ISO offset date-time string; OffsetDateTime.parse throws on any other
        // form.
        String date = OffsetDateTime.parse(sale[0]).format(DateTimeFormatter.ofPattern("dd MMM yyyy  ·  HH:mm", Locale.ENGLISH));
        StringBuilder content = new StringBuilder("<header>");
        StringBuilder plain = new StringBuilder(store.name()).append("\n");
        String logo = store.setting("merchant_logo");
        if (!logo.isEmpty()) content.append(image(logo, "shop", "Shop logo"));
        content.append("<h1>").append(escape(store.name())).append("</h1>");
        // The phone gets a "Tel. " prefix only when present, and empty details are left out of
        // both outputs.
        for (String detail : new String[]{sale[3].isEmpty() ? "" : "Tel. " + sale[3], sale[4]}) {
            if (!detail.isEmpty()) {
                content.append("<p>").append(escape(detail)).append("</p>");
                plain.append(detail).append("\n");
            }
        }
        String reference = "Sales receipt   " + till.ref(id);
        content.append("<p class='ref'>").append(reference).append("</p><p class='date'>")
                .append(escape(date)).append("</p></header>");
        plain.append(reference).append("\n").append(date).append("\n");
        content.append("<table><thead><tr><th>ITEM</th><th>AMOUNT (KSh)</th></tr></thead><tbody>");
        // Lines are listed in product_id order.
        for (String[] line : store.rows("SELECT name,qty,price FROM line WHERE sale_id=? ORDER BY product_id", id)) {
            String each = line[1] + " × " + till.k(line[2]);
            // The line amount is qty × price; multiplyExact throws ArithmeticException on
            // overflow. For example, qty 3 at price 250 gives 750 for Store.money.
            String amount = Store.money(Math.multiplyExact(Long.parseLong(line[1]), Long.parseLong(line[2])));
            content.append("<tr><td><strong>").append(escape(line[0])).append("</strong><small>")
                    .append(escape(each)).append("</small></td><td><strong>").append(amount).append("</strong></td></tr>");
            plain.append("\n").append(line[0]).append("\n").append(each).append("    ").append(amount).append("\n");
        }
        content.append("</tbody></table><section class='settlement'><div class='total'><span>TOTAL PAID</span><b>")
                .append(till.k(sale[2])).append("</b></div>")
                .append(row("Payment method", sale[1], ""));
        plain.append("\nTotal   ").append(till.k(sale[2]))
                .append("\nPaid by ").append(sale[1]);
        // Change lines appear only when cash_given is present. The change is cash_given minus
        // total, so 1000 given against 750 gives Store.money(250).
        if (!sale[5].isEmpty()) {
            String change = "KSh " + Store.money(Long.parseLong(sale[5]) - Long.parseLong(sale[2]));
            content.append(row("Cash given", till.k(sale[5]), ""))
                    .append(row("Change", change, "change"));
            plain.append("\nCash given   ").append(till.k(sale[5]))
                    .append("\nChange   ").append(change);
        }
        // try-with-resources closes both the logo stream and the template stream, even if copying
        // fails.
        try (InputStream brandPng = till.getResources().openRawResource(R.drawable.brand);
             InputStream htmlFile = till.getAssets().open("sales-receipt.html")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Store.copy(brandPng, out);
            content.append("</section><footer><p>Thank you for shopping with us.</p>")
                    .append(image(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), "", "Acme POS Systems"))
                    .append("</footer>");
            // The buffer is reset so the template is not read after the PNG bytes that are already
            // in it.
            out.reset();
            Store.copy(htmlFile, out);
            // The template is decoded as UTF-8, and every {{content}} occurrence is replaced with
            // the built body.
            html = out.toString("UTF-8").replace("{{content}}", content.toString());
        }
        text = plain.append("\nThank you for shopping with us.\nAcme Till").toString();
    }

    static String escape(String value) { return TextUtils.htmlEncode(value); }

    /**
     * Only the encoded data is escaped; class and alt go in as given, so callers pass fixed text.
     */
    static String image(String encoded, String class_, String alt) {
        return "<img class='" + class_ + "' alt='" + alt + "' src='data:image/png;base64," + escape(encoded) + "'>";
    }

    /**
     * Only value is HTML-escaped; name and class are inserted as given.
     */
    static String row(String name, String value, String class_) {
        return "<div class='detail " + class_ + "'><span>" + name + "</span><b>"
                + escape(value) + "</b></div>";
    }
}
