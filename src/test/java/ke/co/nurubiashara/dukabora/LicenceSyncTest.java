package ke.co.nurubiashara.dukabora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Runs against stubs/PortalStandIn.java, started here as its own process. */
public class LicenceSyncTest extends UserTest {
    static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = new ProcessBuilder("java", "stubs/PortalStandIn.java", "target/stub.p12", "duka-bora", "target/update.apk")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(portal.getInputStream())).readLine();
        assertTrue(line, line != null && line.contains("ready"));
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    /** A real shop, unlicensed, with its owner signed in on the licence page. */
    void owner() {
        start();
        Settings.Secure.putString(till.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d3e41");
        type("Shop name", "Mama Mboga");
        type("Owner PIN (4–8 digits)", "2468");
        type("Cashier PIN (4–8 digits)", "1357");
        click("Create shop");
        signIn("Owner", "2468");
    }

    void await() throws InterruptedException {
        for (int i = 0; i < 200 && till.licensing.busy; i++) { Thread.sleep(50); idle(); }
    }

    @Test
    public void ownerOrdersALicenceSubmitsACodeAndCancels() throws Exception {
        owner();
        type("Phone number (required)", "0712345678");
        choose("Annual — KSh 30,000 / year");
        click("Create invoice");
        await();
        assertTrue(toast(), toast().matches("Invoice INV-\\d{4} ready."));
        assertTrue(screen().contains(" · Annual (KSh 30,000)\nMama Mboga\n"));
        ClipboardManager clipboard = till.getSystemService(ClipboardManager.class);
        click("Copy Till 1234567");
        assertEquals("1234567", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click("Copy shop and phone IDs");
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(till.licensing.merchant()));
        click("View / print invoice");
        await();
        assertEquals("Licence document", till.page);
        assertTrue(html().contains("Mama Mboga · 0712345678") && html().contains("KSh 30,000"));
        click("More");
        click("Licence");
        type("M-Pesa transaction code", "qwe123rty9");
        click("Submit code for verification");
        await();
        assertEquals("M-Pesa code received. Waiting for verification.", toast());
        assertTrue(screen().contains("Payment code QWE123RTY9 submitted."));
        // The background job and the page's 6-second poll each bring the portal's order back.
        SharedPreferences prefs = till.licensing.prefs;
        String order = till.licensing.key("portal_order");
        prefs.edit().putString(order, "{\"state\":\"review\"}").commit();
        BackgroundSync.checkPendingOrders(till);
        assertTrue(prefs.getString(order, "").contains("\"claim\":\"QWE123RTY9\""));
        prefs.edit().putString(order, "{\"state\":\"review\"}").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await();
        assertTrue(prefs.getString(order, "").contains("\"claim\":\"QWE123RTY9\""));
        click("Check status & activate now");
        await();
        assertTrue(screen().contains("Activation required"));
        assertTrue(screen().contains("Payment code QWE123RTY9 submitted."));
        click("Cancel order");
        yes();
        await();
        assertEquals("Order cancelled.", toast());
        assertTrue(screen().contains("(Create invoice)"));
        assertFalse(till.licensing.valid());
    }

    @Test
    public void documentNotSignedByTheEmbeddedKeyIsRefused() throws Exception {
        owner();
        byte[] payload = new JSONObject().put("type", "nuru-mobile-lease-v1").put("merchant", till.licensing.merchant())
                .put("device", till.licensing.device()).put("edition", "Duka Bora").put("cadence", "perpetual")
                .put("issued", System.currentTimeMillis()).put("perpetual", true).toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        signer.update(payload);
        String document = new JSONObject().put("payload", Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.URL_SAFE | Base64.NO_WRAP)).toString();
        click("Open invoice or licence file");
        ShadowActivity.IntentForResult pick = shadowOf(till).getNextStartedActivityForResult();
        Uri file = Uri.parse("content://downloads/licence.json");
        shadowOf(till.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        shadowOf(till).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("Document signature is invalid.", toast());
        assertFalse(till.licensing.valid());
    }

    @Test
    public void updateIsKeptOnlyWhenItsHashMatchesAndOpensThroughTheProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);
        Path apk = Path.of("target/update.apk");
        byte[] bytes = Files.readAllBytes(apk);
        Files.write(apk, new byte[]{0}, StandardOpenOption.APPEND);
        try {
            assertFalse(BackgroundSync.checkAll(context));
        } finally {
            Files.write(apk, bytes);
        }
        assertFalse(BackgroundSync.updateFile(context).exists());
        assertTrue(BackgroundSync.checkAll(context));
        Notification ready = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Nuru Duka Bora update ready", ready.extras.getString(Notification.EXTRA_TITLE));
        start();
        for (int i = 0; i < 100 && toast() == null; i++) { Thread.sleep(50); idle(); }
        assertEquals("A Duka Bora update is ready: open More to install it.", toast());
        click("Explore the demo shop");
        signIn("Cashier", "5678");
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        click("More");
        click("Install update 1.1");
        Intent install = shadowOf(till).getNextStartedActivity();
        try (InputStream in = till.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void leaseNearItsDueDateGivesOneReminderPerStage() throws Exception {
        assertTrue(remind(5).contains("licence renews in 5 day(s)"));
        assertEquals("", remind(5));
        assertTrue(remind(-1).contains("licence is in grace period"));
    }

    /** Stores a lease due in this many days, runs the background reminder check and gives what it showed. */
    String remind(long days) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] payload = new JSONObject().put("expires", System.currentTimeMillis() + days * 86_400_000L).toString()
                .getBytes(StandardCharsets.UTF_8);
        context.getSharedPreferences("nuru-duka-licensing", Context.MODE_PRIVATE).edit().putString("shop-1:lease",
                new JSONObject().put("payload", Base64.encodeToString(payload, Base64.URL_SAFE)).toString()).commit();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        notifications.cancelAll();
        BackgroundSync.checkRenewalNotifications(context);
        return shadowOf(notifications).getAllNotifications().isEmpty() ? ""
                : shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT);
    }
}
