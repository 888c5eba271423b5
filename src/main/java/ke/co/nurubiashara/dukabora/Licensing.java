/*
 * Runs the app's licence lifecycle: it identifies the shop and phone, checks signed invoice and
 * lease documents against an embedded EC public key, and decides whether the till may run. Leases
 * arrive through an imported file, the order portal or the invoice billing service. Each route
 * ends in acceptLease, which stores the document together with a wall-clock and elapsed-time
 * baseline; valid() later uses that baseline to detect a clock moved backwards. All preference
 * keys are scoped by merchant id. Network calls run on a background thread, guarded by busy, and
 * apply their results back on the UI thread before rebuilding screen().
 */
package ke.co.nurubiashara.dukabora;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Licensing {
	static final String PORTAL_URL = "https://portal.example/api/mwanzo-order";
	static final String TILL_NUMBER = "1234567";
	static final String[] PLAN_LABELS = {"Monthly — KSh 3,000 / month", "Annual — KSh 30,000 / year",
			"One-off licence — KSh 45,000"};
	/**
	 * Index-aligned with PLAN_LABELS, because the plan spinner's selected position picks the code
	 * sent as the cadence.
	 */
	static final String[] PLAN_CODES = {"monthly", "annual", "perpetual"};
	final Till till;
	final SharedPreferences prefs;
	/**
	 * Bound to the main looper, so auto-poll runnables run on the UI thread and may touch views
	 * and busy directly.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	Runnable autoPollTask;
	/**
	 * Allows only one portal or online request at a time. It is set on the UI thread before the
	 * worker starts and cleared by a runnable posted after the worker's result handler.
	 */
	boolean busy;

	Licensing(Till till) {
		this.till = till;
		// The same preference file serves every shop, so entries are kept apart by the merchant
		// prefix added in key().
		prefs = till.getSharedPreferences("nuru-duka-licensing", Context.MODE_PRIVATE);
	}

	String merchant() {
		return till.shop.val("SELECT id FROM shop");
	}

	/**
	 * Returns 64 lowercase hex chars: the SHA-256 of "package:ANDROID_ID". The phone identity is
	 * therefore tied to this app and can be compared against the device field of signed documents.
	 */
	String device() throws Exception {
		String id = Settings.Secure.getString(till.getContentResolver(), Settings.Secure.ANDROID_ID);
		Store.check(id != null, "Phone identity unavailable.");
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest((till.getPackageName() + ":" + id).getBytes(StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder();
		for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b));
		return out.toString();
	}

	/**
	 * Checks the ECDSA signature over the raw decoded payload bytes before parsing them. It then
	 * requires the payload's type, merchant and device to match this shop and phone. Any mismatch
	 * or malformed input throws, and callers treat that as "no document".
	 */
	JSONObject verify(String document, String type) throws Exception {
		JSONObject envelope = new JSONObject(document);
		byte[] payload = Base64.decode(envelope.getString("payload"), Base64.URL_SAFE);
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(
				"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIXlIT2tVBRJvCBM7ePAQ1FKEJnvW+cfPiQkc4wnQwpeBCgmEli5FVAsPLvUDfN0KEXbhUFfDRJbjeattG9D5WA==",
				Base64.DEFAULT))));
		signature.update(payload);
		Store.check(signature.verify(Base64.decode(envelope.getString("signature"), Base64.URL_SAFE)),
				"Document signature is invalid.");
		JSONObject document2 = new JSONObject(new String(payload, StandardCharsets.UTF_8));
		Store.check(type.equals(document2.getString("type")) && merchant().equals(document2.getString("merchant"))
						&& device().equals(document2.getString("device")),
				"Choose the document issued for this shop and phone.");
		return document2;
	}

	/**
	 * Prefixing every key with the current merchant id means that opening another shop finds none
	 * of this shop's lease, order or reminder state.
	 */
	String key(String name) {
		return merchant() + ":" + name;
	}

	JSONObject invoice() throws Exception {
		return verify(prefs.getString(key("invoice"), ""), "nuru-mobile-invoice-v1");
	}

	String leaseKey() { return key("lease"); }
	/**
	 * A lease counts as perpetual when it has an explicit perpetual flag, or when its cadence is
	 * "perpetual" and expires is JSON null.
	 */
	static boolean isPerpetual(JSONObject o) {
		return o.optBoolean("perpetual", false)
				|| ("perpetual".equals(o.optString("cadence")) && o.isNull("expires"));
	}
	/**
	 * The date shown to the user prefers a non-null until field and falls back to expires. The
	 * lock check in valid() reads expires directly.
	 */
	static long dueTime(JSONObject o) throws Exception {
		return o.getLong(o.has("until") && !o.isNull("until") ? "until" : "expires");
	}

	/**
	 * Accepts an issued time at most 5 minutes in the future, to allow for clock skew. A
	 * non-perpetual lease must also still be unexpired and span no more than 9 days from issue to
	 * expiry.
	 */
	void acceptLease(String document) throws Exception {
		JSONObject parsed = verify(document, "nuru-mobile-lease-v1");
		long issued = parsed.getLong("issued");
		long now = System.currentTimeMillis();
		Store.check("Duka Bora".equals(parsed.getString("edition"))
						&& issued <= now + 5 * 60_000L,
				"Licence date or edition is invalid.");
		if (!isPerpetual(parsed)) {
			long expires = parsed.getLong("expires");
			Store.check(expires > now && expires - issued <= 9 * 24 * 60 * 60_000L && expires > issued,
					"Licence expired or phone date is incorrect.");
		}
		// An equal issued time passes, so the same lease can be re-imported; an older lease than
		// the last one stored is refused.
		Store.check(issued >= prefs.getLong(key("issued"), 0), "This licence has been superseded.");
		// commit() writes synchronously, so the new lease and the time baseline are stored before
		// valid() runs on the following screen().
		prefs.edit().putString(leaseKey(), document).putLong(key("issued"), issued)
				.putLong(key("last"), now).putLong(key("elapsed"), SystemClock.elapsedRealtime()).commit();
	}

	/**
	 * Shows at most one dialog per due date and urgency tier; demo mode and perpetual leases never
	 * get one.
	 */
	void remindIfDue() {
		if (till.demo) return;
		// A missing or invalid lease throws inside verify and is swallowed here, so the user
		// simply sees no reminder.
		try {
			JSONObject lease = verify(prefs.getString(leaseKey(), ""), "nuru-mobile-lease-v1");
			if (isPerpetual(lease)) return;
			LocalDate today = LocalDate.now();
			LocalDate due = Instant.ofEpochMilli(dueTime(lease)).atZone(ZoneId.systemDefault()).toLocalDate();
			// Days counted in local dates. Example: due on the 12th, today the 10th gives daysLeft
			// 2, which falls to the "2d" tier. Today the 14th gives -2, which reaches the final
			// grace2 branch, as does any later day.
			long daysLeft = ChronoUnit.DAYS.between(today, due);
			LocalDate lockDate = due.plusDays(2);
			if (daysLeft > 7) return; // paid comfortably ahead; no reminder
			String tag; String message;
			if (daysLeft > 2) { tag = "7d"; message = "Your Nuru Duka Bora licence renews in " + daysLeft + " days (due " + due + "). Renew soon to avoid interruption."; }
			else if (daysLeft > 0) { tag = "2d"; message = "Your Nuru Duka Bora licence is due in " + daysLeft + (daysLeft == 1 ? " day" : " days") + " (" + due + ")."; }
			else if (daysLeft == 0) { tag = "0d"; message = "Your Nuru Duka Bora licence renewal is due today (" + due + "). You have 2 grace days before the app locks on " + lockDate + "."; }
			else if (daysLeft == -1) { tag = "grace1"; message = "Your Nuru Duka Bora licence is overdue (due " + due + "). 1 grace day remains before the app locks on " + lockDate + "."; }
			else { tag = "grace2"; message = "Final grace day — your Nuru Duka Bora licence was due on " + due + ". Renew today before the app locks."; }
			// The due date and tier together form the dedupe token, so each tier fires once, and a
			// renewed lease with a new due date starts over.
			String reminded = due + ":" + tag;
			if (reminded.equals(prefs.getString(key("reminded"), ""))) return;
			prefs.edit().putString(key("reminded"), reminded).apply();
			AlertDialog.Builder b = new AlertDialog.Builder(till).setTitle("Licence renewal reminder")
					.setMessage(message).setNegativeButton("Later", null);
			// Only owners get the renew action, which opens the licence screen through till.safe.
			if (till.owner) b.setPositiveButton("Renew now", (d, w) -> till.safe(this::screen));
			b.show();
		} catch (Exception ignored) {}
	}

	/**
	 * Demo mode always passes. Otherwise a failure anywhere, including a missing lease, means
	 * invalid.
	 */
	boolean valid() {
		if (till.demo) return true;
		try {
			JSONObject lease = verify(prefs.getString(leaseKey(), ""), "nuru-mobile-lease-v1");
			if (isPerpetual(lease)) return true;
			long now = System.currentTimeMillis();
			long last = prefs.getLong(key("last"), 0);
			long elapsed = SystemClock.elapsedRealtime();
			long previousElapsed = prefs.getLong(key("elapsed"), elapsed);
			// Estimates the present time as the last trusted wall time plus the uptime passed
			// since then. After a reboot elapsed is below previousElapsed, so max(0, …) adds
			// nothing. Example: last 1,000,000, previousElapsed 500, elapsed 2,500 gives monotonic
			// 1,002,000.
			long monotonic = last + Math.max(0, elapsed - previousElapsed);
			// If the wall clock reads more than 5 minutes behind the estimate, the clock is
			// treated as rolled back and the lease is refused. In the example, a now of 600,000
			// fails because 900,000 < 1,002,000.
			if (now + 5 * 60_000L < monotonic) return false;
			// The later of the two times is checked against expiry, so setting the clock back
			// cannot extend a lease.
			long latest = Math.max(now, monotonic);
			if (latest >= lease.getLong("expires")) return false;
			// Moves the baseline forward only after a successful check, so each valid() call
			// ratchets last up to the newest trusted time.
			prefs.edit().putLong(key("last"), latest).putLong(key("elapsed"), elapsed).apply();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Reads the stream as UTF-8, refusing a null stream or content beyond 1,000,000 bytes. The
	 * try-with-resources block closes the input on every path.
	 */
	String read(InputStream input) throws IOException {
		if (input == null) throw new IOException("File unavailable.");
		try (input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; ) {
				if (out.size() + n > 1_000_000) throw new IOException("Document too large.");
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	/**
	 * Reads the payload type without verifying, only to choose a route. Invoices are verified and
	 * stored as they are, and everything else goes through acceptLease, which verifies it as a
	 * lease.
	 */
	void importFile(Uri uri) throws Exception {
		String document = read(till.getContentResolver().openInputStream(uri));
		JSONObject envelope = new JSONObject(document);
		JSONObject payload = new JSONObject(new String(
				Base64.decode(envelope.getString("payload"), Base64.URL_SAFE),
				StandardCharsets.UTF_8));
		if ("nuru-mobile-invoice-v1".equals(payload.optString("type"))) {
			verify(document, "nuru-mobile-invoice-v1");
			prefs.edit().putString(key("invoice"), document).commit();
		} else acceptLease(document);
		screen();
	}

	/**
	 * 32 random bytes written as 64 hex chars, the exact form portalSecret accepts.
	 */
	String newSecret() {
		byte[] raw = new byte[32];
		new SecureRandom().nextBytes(raw);
		StringBuilder out = new StringBuilder();
		for (byte b : raw) out.append(String.format(Locale.ROOT, "%02x", b));
		return out.toString();
	}

	String portalSecret() {
		String s = prefs.getString(key("portal_secret"), "");
		// A missing or malformed stored secret is replaced and committed at once, so later
		// requests for this merchant reuse the same bearer token.
		if (!s.matches("[0-9a-f]{64}")) { s = newSecret(); prefs.edit().putString(key("portal_secret"), s).commit(); }
		return s;
	}

	/**
	 * Returns null both when no order is stored and when the stored text does not parse.
	 */
	JSONObject savedOrder() {
		String raw = prefs.getString(key("portal_order"), "");
		if (raw.isEmpty()) return null;
		try { return new JSONObject(raw); } catch (Exception e) { return null; }
	}

	static String planTitle(String c) {
		// Any code other than annual or perpetual, including an empty one, is shown as Monthly.
		return "annual".equals(c) ? "Annual" : "perpetual".equals(c) ? "One-off" : "Monthly";
	}

	void copyText(String label, String value, String message) {
		((ClipboardManager) till.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText(label, value));
		till.toast(message);
	}

	void stopAutoPoll() {
		if (autoPollTask != null) { handler.removeCallbacks(autoPollTask); autoPollTask = null; }
	}

	/**
	 * Polls every 6 seconds. Each run reschedules itself only while the activity is alive, the
	 * signed-in owner is on the licence page outside demo mode, and the saved order is in review
	 * or approved; failing any of these ends the chain.
	 */
	void startAutoPoll() {
		stopAutoPoll();
		autoPollTask = () -> {
			if (till.isDestroyed() || !till.signed || !till.owner || till.demo
					|| !"Duka Bora licence".equals(till.page)) return;
			JSONObject order = savedOrder();
			String state = order == null ? "" : order.optString("state", "");
			if (!"review".equals(state) && !"approved".equals(state)) return;
			// A run that finds a request in flight skips its own request but still reschedules.
			if (!busy) try { portal("auto_status", new JSONObject().put("action", "status")); }
					catch (Exception ignored) {}
			handler.postDelayed(autoPollTask, 6000);
		};
		handler.postDelayed(autoPollTask, 6000);
	}

	/**
	 * Rebuilds the whole licence page. Polling is stopped first, so only the review/approved
	 * branch below restarts it, and it is never scheduled twice.
	 */
	void screen() throws Exception {
		stopAutoPoll();
		till.frame("Duka Bora licence");
		LinearLayout status = till.card();
		// valid() also advances the stored time baseline, so just drawing this screen updates it.
		boolean active = valid();
		till.label(status, active ? "Licence active" : "Activation required", 22, true);
		boolean perpetual = false;
		if (active) {
			JSONObject lease = verify(prefs.getString(leaseKey(), ""), "nuru-mobile-lease-v1");
			perpetual = isPerpetual(lease);
			if (perpetual) till.label(status, "One-off licence active for this phone", 16, false);
			else {
				LocalDate due = Instant.ofEpochMilli(dueTime(lease)).atZone(ZoneId.systemDefault()).toLocalDate();
				if (LocalDate.now().isAfter(due))
					till.label(status, "Grace period active (due " + due + ") · Locks " + due.plusDays(2), 16, true);
				else till.label(status, "Paid through " + due + " (2-day grace period before lock)", 16, false);
			}
		}
		if (!till.owner) {
			till.label(status, "Ask the shop owner to manage the licence.", 16, false);
			return;
		}
		till.label(status, till.shop.name(), 18, true);

		// ── Mwanzo self-serve buy / renew flow ────────────────────────────
		JSONObject order = savedOrder();
		// The purchase form appears only when no order is stored and the phone does not already
		// hold a perpetual lease.
		if (order == null && !perpetual) {
			LinearLayout buy = till.card();
			till.label(buy, "Get or renew licence on this phone", 18, true);
			till.label(buy, "Choose a plan to create your invoice directly here — no website copy-paste needed.", 15, false);
			EditText nameBox = till.field(buy, "Billing name on invoice and receipt", till.shop.name(),
					InputType.TYPE_CLASS_TEXT);
			EditText phoneBox = till.field(buy, "Phone number (required)", till.shop.setting("shop_phone"),
					InputType.TYPE_CLASS_PHONE);
			EditText emailBox = till.field(buy, "Email address (optional)", "",
					InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			till.label(buy, "Licence plan", 14, true);
			Spinner plan = till.options(buy, PLAN_LABELS);
			till.button(buy, "Create invoice", true, () -> {
				String nm = till.str(nameBox);
				Store.check(!nm.isEmpty() && nm.length() <= 100, "Enter a billing name.");
				String ph = till.str(phoneBox);
				Store.check(ph.length() >= 9 && ph.length() <= 32, "Enter a valid phone number.");
				String em = till.str(emailBox).toLowerCase(Locale.ROOT);
				// The spinner position indexes PLAN_CODES; this relies on both arrays keeping the
				// same order.
				String cadence = PLAN_CODES[plan.getSelectedItemPosition()];
				JSONObject body = new JSONObject().put("action", "create").put("name", nm).put("phone", ph)
						.put("merchant", merchant()).put("device", device())
						.put("edition", "Mwanzo").put("platform", "Android").put("cadence", cadence);
				if (!em.isEmpty()) body.put("email", em);
				portal("create", body);
			});
		} else if (order != null) {
			String state = order.optString("state", "open");
			String cycle = order.optString("cadence", "monthly");
			// Fields missing from the stored order fall back to these defaults for display.
			int ksh = order.optInt("ksh", 1500);
			LinearLayout ordc = till.card();
			till.label(ordc, order.optString("id", "") + " · " + planTitle(cycle) + " (KSh " + String.format(Locale.US, "%,d", ksh) + ")", 18, true);
			if (order.optInt("discountKsh", 0) > 0) till.label(ordc, "🎉 " + order.optInt("discountPercent", 30) + "% first-subscription discount applied automatically (saved KSh " + String.format(Locale.US, "%,d", order.optInt("discountKsh", 0)) + ")", 15, true);
			till.label(ordc, order.optString("name", till.shop.name()), 15, false);
			if ("open".equals(state)) {
				String reason = order.optString("rejectReason", "");
				if (!reason.isEmpty()) till.label(ordc, reason, 15, true);
				till.label(ordc, "Pay via M-Pesa → Lipa na M-Pesa → Buy Goods and Services:\nTill " + TILL_NUMBER + " · Example Merchant Ltd\nAmount: KSh " + String.format(Locale.US, "%,d", ksh), 16, false);
				till.button(ordc, "Copy Till " + TILL_NUMBER, false, () -> copyText("M-Pesa Till", TILL_NUMBER, "Till " + TILL_NUMBER + " copied."));
				till.button(ordc, "View / print invoice", false, () -> portal("invoice", new JSONObject().put("action", "invoice")));
				EditText codeBox = till.field(ordc, "M-Pesa transaction code", "", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				till.button(ordc, "Submit code for verification", true, () -> {
					String code = till.str(codeBox).toUpperCase(Locale.ROOT);
					Store.check(code.matches("[A-Z0-9]{8,16}"), "Enter the M-Pesa transaction code (8–16 letters/digits).");
					portal("reference", new JSONObject().put("action", "reference").put("reference", code));
				});
				till.button(ordc, "Cancel order", false, () -> till.confirm("Cancel this invoice so you can start over?",
						() -> portal("cancel", new JSONObject().put("action", "cancel"))));
			} else if ("review".equals(state) || "approved".equals(state)) {
				String claim = order.optString("claim", "");
				till.label(ordc, "approved".equals(state)
						? "Payment verified! Signing your licence now — this phone will activate automatically in a few seconds…"
						: "Payment code " + (claim.isEmpty() ? "submitted" : (claim + " submitted"))
							+ ". Checking automatically every few seconds — this phone will activate as soon as Nuru verifies your deposit.", 16, false);
				till.button(ordc, "Check status & activate now", true, () -> portal("status", new JSONObject().put("action", "status")));
				till.button(ordc, "View / print invoice", false, () -> portal("invoice", new JSONObject().put("action", "invoice")));
				if ("review".equals(state)) till.button(ordc, "Cancel order", false, () -> till.confirm("Cancel this order and start over?",
						() -> portal("cancel", new JSONObject().put("action", "cancel"))));
				// Called after the buttons are built, so the page keeps checking in the background
				// without user action.
				startAutoPoll();
			} else if ("paid".equals(state)) {
				till.label(ordc, "Payment verified" + (order.optString("reference", "").isEmpty() ? "" : " · Ref " + order.optString("reference")), 16, false);
				// A paid order offers re-activation unless the phone is already active with a
				// perpetual lease.
				if (!active || !perpetual)
					till.button(ordc, active ? "Refresh offline licence" : "Activate licence now", true, () -> portal("status", new JSONObject().put("action", "status")));
				till.button(ordc, "View / print payment receipt", false, () -> portal("receipt", new JSONObject().put("action", "receipt")));
				if (!perpetual) till.button(ordc, "Renew / upgrade licence", false, () -> till.confirm(
						"Start a new licence invoice?", () -> {
							// Dropping both the secret and the order makes portalSecret create a
							// new bearer token, so the next create starts a separate order.
							prefs.edit().remove(key("portal_secret")).remove(key("portal_order")).commit();
							screen();
						}));
			}
		}

		// ── Manual / fallback: imported invoice paid through its billing URL ────
		if (prefs.contains(key("invoice"))) {
			// Throws if the stored invoice fails verification. screen() then stops with an
			// exception, which its callers handle.
			JSONObject invoice = invoice();
			LinearLayout card = till.card();
			till.label(card, invoice.getString("id"), 18, true);
			till.label(card, "Nuru Duka Bora · " + invoice.getString("cadence") + "\nKSh "
					+ invoice.getInt("ksh") + "\n" + invoice.getString("instructions"), 17, false);
			if (invoice.optString("url").isEmpty()) till.label(card,
					"After payment, import the licence file supplied with your receipt.", 15, false);
			else {
				EditText phone = till.field(card, "M-Pesa mobile number", "", InputType.TYPE_CLASS_PHONE);
				till.button(card, "Pay by M-Pesa", true, () -> {
					// Example: "+254 712-345-678" is stripped to "254712345678", and "0712345678"
					// is rewritten to the same; both then match the Kenyan mobile pattern.
					String msisdn = till.str(phone).replaceAll("[ +()-]", "");
					if (msisdn.startsWith("0")) msisdn = "254" + msisdn.substring(1);
					Store.check(msisdn.matches("254[17][0-9]{8}"), "Enter a Kenyan mobile number.");
					// An effectively final copy is needed because msisdn is reassigned above and
					// the confirm lambda captures it.
					String payMsisdn = msisdn;
					till.confirm("Send a KSh " + invoice.getInt("ksh") + " M-Pesa prompt to " + msisdn + "?",
							() -> online("pay", payMsisdn));
				});
				till.button(card, "Check payment / refresh licence", false, () -> online("status", null));
				till.button(card, "Open licence invoice", false, () -> online("invoice", null));
				till.button(card, "Open payment receipt", false, () -> online("receipt", null));
			}
		}

		LinearLayout support = till.card();
		till.label(support, "Offline or support fallback", 16, true);
		till.button(support, "Open invoice or licence file", false, () -> till.pick(Till.LICENCE_FILE, "*/*"));
		// Copies the shop and phone identity as JSON, so a licence can be requested outside the
		// in-app flow.
		till.button(support, "Copy shop and phone IDs", false, () -> copyText("Nuru licensing request",
				new JSONObject().put("name", till.shop.name()).put("merchant", merchant()).put("device", device())
						.put("edition", "Mwanzo").put("platform", "Android").put("cadence", "monthly").toString(),
				"Copied shop and phone IDs."));
	}

	/**
	 * Returns at once if another request is running. The secret and merchant are read on the UI
	 * thread before the worker starts.
	 */
	void portal(String action, JSONObject request) throws Exception {
		if (busy) return;
		String installSecret = portalSecret();
		// Remembers which shop placed the request, so a reply that arrives after switching shops
		// is discarded rather than saved under the other shop's keys.
		String placedFor = merchant();
		busy = true;
		new Thread(() -> {
			try {
				HttpsURLConnection connection = (HttpsURLConnection) new URL("https://portal.example/api/mwanzo-order").openConnection();
				JSONObject response;
				try {
					// Redirects are not followed, so the bearer secret is only ever sent to this
					// host.
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(35000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Authorization", "Bearer " + installSecret);
					connection.setRequestProperty("Content-Type", "application/json");
					try (var out = connection.getOutputStream()) {
						out.write(request.toString().getBytes(StandardCharsets.UTF_8));
					}
					int status = connection.getResponseCode();
					// Non-200 replies are still read, from the error stream, so the server's error
					// text can become the thrown message.
					InputStream source = status == 200 ? connection.getInputStream() : connection.getErrorStream();
					response = new JSONObject(read(source));
					Store.check(status == 200, response.optString("error", "Order service unavailable. Try again."));
				} finally {
					connection.disconnect();
				}
				till.runOnUiThread(() -> till.safe(() -> {
					// Reapplies the auto-poll conditions plus the merchant check, because the UI
					// may have changed while the request ran.
					if (till.isDestroyed() || !till.signed || !till.owner || till.demo || !placedFor.equals(merchant())) return;
					if (response.has("html")) { till.billingDocument(response.getString("html")); return; }
					if ("cancelled".equals(response.optString("state"))) {
						stopAutoPoll();
						prefs.edit().remove(key("portal_secret")).remove(key("portal_order")).commit();
						till.toast("Order cancelled.");
						screen();
						return;
					}
					// Every non-cancelled reply replaces the saved order, and that drives which
					// branch screen() draws next.
					prefs.edit().putString(key("portal_order"), response.toString()).commit();
					boolean licenceApplied = false;
					// A lease is applied only with a paid state and a non-empty lease string.
					// acceptLease throws on a bad lease, and till.safe handles the exception.
					if ("paid".equals(response.optString("state")) && !response.isNull("lease")) {
						String lease = response.optString("lease", "");
						if (!lease.isEmpty()) { acceptLease(lease); licenceApplied = true; }
					}
					if (licenceApplied) { stopAutoPoll(); till.toast("Licence active on this phone!"); till.catalog(true); return; }
					// Background polls stay silent and redraw only once the state leaves
					// review/approved, which also stops the poll chain.
					if ("auto_status".equals(action)) {
						String autoState = response.optString("state", "");
						if (!"review".equals(autoState) && !"approved".equals(autoState)) screen();
						return;
					}
					if ("review".equals(response.optString("state"))) till.toast("M-Pesa code received. Waiting for verification.");
					else if ("create".equals(action)) till.toast("Invoice " + response.optString("id", "") + " ready.");
					else till.toast("Order status: " + response.optString("state"));
					screen();
				}));
			} catch (Exception e) {
				till.runOnUiThread(() -> {
					// Failures during auto polling are dropped without a toast, so transient
					// network errors don't interrupt the user every 6 seconds.
					if (till.isDestroyed() || "auto_status".equals(action)) return;
					till.toast(e.getMessage() != null ? e.getMessage() : "Could not reach Nuru licensing service.");
				});
			} finally {
				// Posted after any result runnable, so busy stays set until the reply has been
				// applied.
				till.runOnUiThread(() -> busy = false);
			}
		}).start();
	}

	/**
	 * Talks to the billing service named in the stored, verified invoice, authorised by that
	 * invoice's token.
	 */
	void online(String action, String msisdn) throws Exception {
		if (busy) return;
		JSONObject invoice = invoice();
		String invoiceUrl = invoice.getString("url");
		String placedFor = merchant();
		URL url = new URL(invoiceUrl + "/v1/mobile/" + action);
		// Checked before any thread starts, so a non-https invoice URL fails right away and busy
		// is never set.
		Store.check("https".equals(url.getProtocol()), "A secure billing connection is required.");
		busy = true;
		new Thread(() -> {
			try {
				HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
				JSONObject response;
				try {
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(35000);
					connection.setRequestProperty("Authorization", "Bearer " + invoice.getString("token"));
					// Requests are GETs unless a phone number is given, in which case the payment
					// prompt is sent as a JSON POST.
					if (msisdn != null) {
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						try (var out = connection.getOutputStream()) {
							out.write(new JSONObject().put("phone", msisdn).toString().getBytes(StandardCharsets.UTF_8));
						}
					}
					int status = connection.getResponseCode();
					InputStream source = status == 200 ? connection.getInputStream() : connection.getErrorStream();
					response = new JSONObject(read(source));
					Store.check(status == 200, response.optString("error", "Billing service unavailable."));
				} finally {
					connection.disconnect();
				}
				till.runOnUiThread(() -> till.safe(() -> {
					if (till.isDestroyed() || !till.signed || !till.owner || till.demo || !placedFor.equals(merchant())) return;
					if (response.has("html")) {
						till.billingDocument(response.getString("html"));
						return;
					}
					if (response.has("lease")) {
						// A paid state with a null lease removes the stored lease. A lease object
						// is serialised back to text and goes through the same acceptLease checks
						// as a file.
						if (response.isNull("lease")) {
							if ("paid".equals(response.optString("state"))) prefs.edit().remove(leaseKey()).commit();
						} else acceptLease(response.getJSONObject("lease").toString());
					}
					till.toast("Payment status: " + response.optString("state"));
					screen();
				}));
			} catch (Exception e) {
				till.runOnUiThread(() -> { if (!till.isDestroyed()) till.toast(e.getMessage()); });
			} finally {
				till.runOnUiThread(() -> busy = false);
			}
		}).start();
	}
}
