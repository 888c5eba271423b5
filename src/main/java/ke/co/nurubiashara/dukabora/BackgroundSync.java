/*
 * Runs a periodic background pass that keeps three kinds of device state current: a Wi-Fi-only app
 * update, the status of licence orders under review, and renewal reminders for time-limited
 * leases. schedule registers the job, and both onStartJob and runNow run checkAll on a worker
 * thread. checkAll runs the three checks in order and reports only whether an update is ready.
 * Update state is kept in the "nuru-updates" preferences plus updates/update.apk in the files dir,
 * while order and lease state is kept in "nuru-duka-licensing" under keys that share a per-account
 * prefix. Every user-facing result goes through notifyUser, whose notifications open Till.
 */
package ke.co.nurubiashara.dukabora;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Periodic background job:
 * - App updates: version manifest check + APK download on Wi-Fi only
 * - Pending licence orders: status refresh for orders under review
 * - Licence renewal reminders around the due date and grace period
 */
public final class BackgroundSync extends JobService {
  /**
   * schedule always uses this same id, so calling it again replaces the registered job instead of
   * adding a second one.
   */
  static final int JOB_ID = 48210;
  static final String CHANNEL_ID = "nuru_alerts";
  static final String UPDATE_MANIFEST_URL = "https://shop-portal.example/downloads/duka-bora-android-update.json";

  static void schedule(Context context) {
    try {
      JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (scheduler == null) return;
      // The period is given in milliseconds: 15 * 60 * 1000 = 900000, which is one run every 15
      // minutes on any network, kept across reboots by setPersisted.
      JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, BackgroundSync.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(15 * 60 * 1000L)
          .setPersisted(true)
          .build();
      scheduler.schedule(job);
    } catch (Exception ignored) {
    }
  }

  /** Runs one check immediately; posts onReady on the main thread if an update is ready. */
  static void runNow(Context context, Runnable onReady) {
    // Runs off the main thread because checkAll does network and file I/O; onReady is posted to
    // the main looper so the caller can touch UI from it.
    new Thread(() -> {
      try {
        boolean ready = checkAll(context.getApplicationContext());
        if (ready && onReady != null) {
          new android.os.Handler(android.os.Looper.getMainLooper()).post(onReady);
        }
      } catch (Exception ignored) {
      }
    }).start();
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    // Returning true tells the scheduler the work continues on this thread; jobFinished in finally
    // ends the job even when checkAll throws, and false asks for no retry.
    new Thread(() -> {
      try {
        checkAll(getApplicationContext());
      } catch (Exception ignored) {
      } finally {
        jobFinished(params, false);
      }
    }).start();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning true asks the scheduler to reschedule if the system stops the job early; the
    // worker thread itself is not interrupted here.
    return true;
  }

  static boolean isOnWifi(Context context) {
    try {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return false;
      Network network = manager.getActiveNetwork();
      if (network == null) return false;
      NetworkCapabilities caps = manager.getNetworkCapabilities(network);
      if (caps == null) return false;
      // Any Wi-Fi transport or unmetered network counts as Wi-Fi; a missing service, network or
      // capability set, or any exception, yields false so no download starts.
      return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    } catch (Exception e) {
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  static long installedVersionCode(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      // From API 28 the long version code is read, and older versions use the int field; failure
      // returns 0.
      if (android.os.Build.VERSION.SDK_INT >= 28) {
        return info.getLongVersionCode();
      }
      return info.versionCode;
    } catch (Exception e) {
      return 0;
    }
  }

  static File updateFile(Context context) {
    File dir = new File(context.getFilesDir(), "updates");
    return new File(dir, "update.apk");
  }

  static boolean hasReadyUpdate(Context context) {
    SharedPreferences updates = context.getSharedPreferences("nuru-updates", Context.MODE_PRIVATE);
    long ready = updates.getLong("ready_code", 0);
    long installed = installedVersionCode(context);
    // True only when the stored code is newer than the installed one and the APK file exists:
    // ready 42 with installed 41 gives true, and after version 42 is installed it gives false even
    // though the file remains.
    return ready > installed && updateFile(context).isFile();
  }

  static String readyVersionName(Context context) {
    SharedPreferences updates = context.getSharedPreferences("nuru-updates", Context.MODE_PRIVATE);
    return updates.getString("ready_version", "");
  }

  /** Open system installer for a downloaded Wi-Fi update. */
  static void installReadyUpdate(Activity activity) {
    if (!hasReadyUpdate(activity)) return;
    // Without install permission the user is sent to this package's unknown-sources settings and
    // the method returns, so it must be called again after the user grants it.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:" + activity.getPackageName())));
      return;
    }
    // The file is handed over through a content URI whose authority is the package name plus
    // ".updates", and the read-grant flag lets the installer open it.
    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk");
    Intent install = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    activity.startActivity(install);
  }

  static void notifyUser(Context context, int id, String title, String text) {
    try {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      // The channel is created on every call so that it exists before notify; creating a channel
      // that already exists does not add a second one.
      NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID,
          "Nuru Duka Bora Alerts",
          NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("Licence alerts, renewal reminders and app updates");
      nm.createNotificationChannel(channel);
      // Using the notification id as the request code gives each notification kind its own
      // PendingIntent.
      PendingIntent intent = PendingIntent.getActivity(
          context,
          id,
          new Intent(context, Till.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
      builder.setSmallIcon(R.drawable.icon)
          .setContentTitle(title)
          .setContentText(text)
          .setStyle(new Notification.BigTextStyle().bigText(text))
          .setAutoCancel(true)
          .setContentIntent(intent);
      // Reusing an id replaces the earlier notification of that kind: 48201 for updates, 48202 for
      // approvals and 48203 for reminders.
      nm.notify(id, builder.build());
    } catch (Exception ignored) {
    }
  }

  /** Returns true if an update is ready to install. */
  static boolean checkAll(Context context) {
    // The update check runs first and its result is the return value; the order and reminder
    // checks run regardless of that result.
    boolean updateReady = checkWifiUpdate(context);
    checkPendingOrders(context);
    checkRenewalNotifications(context);
    return updateReady;
  }

  // Synchronized, so that a manual check and the periodic job never write update.tmp at once.
  static synchronized boolean checkWifiUpdate(Context context) {
    // With no Wi-Fi nothing is fetched, but an APK already downloaded is still reported.
    if (!isOnWifi(context)) return hasReadyUpdate(context);
    try {
      URL url = new URL(UPDATE_MANIFEST_URL);
      HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
      conn.setConnectTimeout(12000);
      conn.setReadTimeout(20000);
      // Redirects are not followed for the manifest, so a redirect response is not 200 and falls
      // back to the stored state.
      conn.setInstanceFollowRedirects(false);
      String body;
      try {
        if (conn.getResponseCode() != 200) return hasReadyUpdate(context);
        body = readAll(conn.getInputStream(), 65536);
      } finally {
        conn.disconnect();
      }
      JSONObject manifest = new JSONObject(body);
      long versionCode = manifest.optLong("versionCode", 0);
      String versionName = manifest.optString("versionName", "");
      String apkUrl = manifest.optString("url", "");
      String sha256 = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
      long installed = installedVersionCode(context);
      // Stops when the version is not newer, the URL is not https, or the hash is not 64 lowercase
      // hex digits (it was lowercased above); this path returns false even if an older ready
      // update exists.
      if (versionCode <= installed || !apkUrl.startsWith("https://") || !sha256.matches("[0-9a-f]{64}")) {
        return false;
      }
      SharedPreferences updates = context.getSharedPreferences("nuru-updates", Context.MODE_PRIVATE);
      long ready = updates.getLong("ready_code", 0);
      // An APK already stored with the same version and hash is not downloaded again.
      if (ready == versionCode && sha256.equals(updates.getString("ready_sha", "")) && updateFile(context).isFile()) {
        return true;
      }
      File dir = new File(context.getFilesDir(), "updates");
      dir.mkdirs();
      // The download goes to update.tmp, so a partial or mismatched download never replaces
      // update.apk.
      File temp = new File(dir, "update.tmp");
      HttpsURLConnection dl = (HttpsURLConnection) new URL(apkUrl).openConnection();
      dl.setConnectTimeout(15000);
      dl.setReadTimeout(60000);
      dl.setInstanceFollowRedirects(true);
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try (InputStream in = dl.getInputStream();
           OutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[16384];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
          total += read;
          // The running total caps the download at 60,000,000 bytes, and each chunk is hashed and
          // written in the same pass.
          if (total > 60_000_000L) throw new java.io.IOException("APK too large");
          digest.update(buffer, 0, read);
          out.write(buffer, 0, read);
        }
      } finally {
        dl.disconnect();
      }
      // The downloaded APK must match the manifest's SHA-256 before it is kept.
      StringBuilder hash = new StringBuilder();
      // Each digest byte becomes two lowercase hex digits, which matches the lowercased manifest
      // value.
      for (byte b : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", b));
      if (!sha256.equals(hash.toString())) {
        temp.delete();
        return false;
      }
      File out = updateFile(context);
      // Any old update.apk is removed first so that the rename can take its place; if the rename
      // fails, the temp file is dropped.
      if (out.exists()) out.delete();
      if (!temp.renameTo(out)) {
        temp.delete();
        return false;
      }
      // The preferences are written only after the file is in place, and commit writes them
      // synchronously so that hasReadyUpdate sees the new code at once.
      updates.edit()
          .putLong("ready_code", versionCode)
          .putString("ready_version", versionName)
          .putString("ready_sha", sha256)
          .commit();
      notifyUser(context, 48201, "Nuru Duka Bora update ready",
          "Version " + versionName + " downloaded on Wi-Fi. Tap to install now.");
      return true;
    } catch (Exception e) {
      // Any failure in the fetch, parse or download falls back to whether an earlier update is
      // ready.
      return hasReadyUpdate(context);
    }
  }

  static void checkPendingOrders(Context context) {
    SharedPreferences store = context.getSharedPreferences("nuru-duka-licensing", Context.MODE_PRIVATE);
    for (String key : store.getAll().keySet()) {
      if (!key.endsWith(":portal_secret")) continue;
      // Each ":portal_secret" key marks one account: the key "abc:portal_secret" gives the prefix
      // "abc", and the order is read from "abc:portal_order".
      String prefix = key.substring(0, key.length() - ":portal_secret".length());
      String secret = store.getString(key, "");
      String orderJson = store.getString(prefix + ":portal_order", "");
      if (secret.isEmpty() || orderJson.isEmpty()) continue;
      try {
        JSONObject order = new JSONObject(orderJson);
        // Only orders in the "review" state are polled; the stored secret is sent as a bearer
        // token with a fixed status request.
        if (!"review".equals(order.optString("state"))) continue;
        URL url = new URL("https://shop-portal.example/api/mwanzo-order");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + secret);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
          out.write("{\"action\":\"status\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) {
          conn.disconnect();
          continue;
        }
        JSONObject data = new JSONObject(readAll(conn.getInputStream(), 100000));
        conn.disconnect();
        // The reply replaces the stored order, so an order that has left "review" is skipped on
        // later runs, and the approval notification appears only on the run that first sees "paid"
        // with a lease.
        store.edit().putString(prefix + ":portal_order", data.toString()).apply();
        if ("paid".equals(data.optString("state")) && !data.isNull("lease")) {
          notifyUser(context, 48202, "Nuru Duka Bora licence approved",
              "Your payment is verified and your licence is ready. Open Mwanzo to activate.");
        }
      } catch (Exception ignored) {
      }
    }
  }

  static void checkRenewalNotifications(Context context) {
    SharedPreferences store = context.getSharedPreferences("nuru-duka-licensing", Context.MODE_PRIVATE);
    for (String key : store.getAll().keySet()) {
      if (!key.endsWith(":lease")) continue;
      String prefix = key.substring(0, key.length() - ":lease".length());
      try {
        // The stored lease is a JSON wrapper whose "payload" field is URL-safe Base64 of another
        // JSON object; a lease that fails to parse is skipped by the catch below.
        JSONObject wrapper = new JSONObject(store.getString(key, ""));
        String payloadB64 = wrapper.getString("payload");
        JSONObject payload = new JSONObject(
            new String(android.util.Base64.decode(payloadB64, android.util.Base64.URL_SAFE),
                java.nio.charset.StandardCharsets.UTF_8));
        if (Licensing.isPerpetual(payload)) continue;
        long due = Licensing.dueTime(payload);
        java.time.LocalDate today = java.time.LocalDate.now();
        java.time.LocalDate dueDate = java
            .time.Instant.ofEpochMilli(due)
            .atZone(java.time.ZoneId.systemDefault())
            .toLocalDate();
        // Whole days from today to the due date in the local zone, positive before the due date
        // and negative after it.
        long days = java.time.temporal.ChronoUnit.DAYS.between(today, dueDate);
        // Reminders are sent only from 7 days before the due date to 2 days after it.
        if (days > 7 || days < -2) continue;
        String stage;
        // For example, 5 days gives "7d", 1 gives "2d", 0 gives "0d", -1 gives "grace1" and -2
        // gives "grace2".
        if (days > 2) stage = "7d";
        else if (days > 0) stage = "2d";
        else if (days == 0) stage = "0d";
        else if (days == -1) stage = "grace1";
        else stage = "grace2";
        // Remind only once per due date and stage.
        String remindKey = dueDate + ":" + stage;
        // The marker is the due date followed by the stage, stored per account; it changes when
        // the stage or the due date changes. It is saved before notifying, so each stage notifies
        // at most once.
        if (remindKey.equals(store.getString(prefix + ":bg_reminded", ""))) continue;
        store.edit().putString(prefix + ":bg_reminded", remindKey).apply();
        String title = "Licence renewal reminder";
        String text;
        if (days > 0) {
          text = "Your Nuru Duka Bora licence renews in " + days + " day(s) (due " + dueDate + ").";
        } else if (days == 0) {
          // The "2 grace days" text matches the window above, which ends at -2.
          text = "Your Nuru Duka Bora licence is due today (" + dueDate + "). 2 grace days remain.";
        } else {
          text = "Your Nuru Duka Bora licence is in grace period (due " + dueDate + "). Renew now to avoid lock.";
        }
        notifyUser(context, 48203, title, text);
      } catch (Exception ignored) {
      }
    }
  }

  static String readAll(InputStream in, int maxBytes) throws java.io.IOException {
    // The try block also closes the given stream, and reading fails as soon as the total would
    // pass maxBytes; the bytes are then decoded as UTF-8.
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        if (out.size() + read > maxBytes) throw new java.io.IOException("Too large");
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    }
  }
}
