/*
 * Robolectric tests that drive the app the way its page does. Each test builds MainActivity, takes
 * the WebView from container() and the Bridge registered on it as "Android", and then calls bridge
 * methods. The tests check files under getFilesDir(), started intents, toasts, alarms,
 * notifications and the last JavaScript run in the WebView. TinyServer runs for real, so get()
 * fetches over HTTP from its loopback port. Tests that need remote sources start RemoteStub as a
 * separate Java process and point the daftar.remote system property at it.
 */
package com.caldarel.daftaralmohami;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** كل مهمة بتتشغل زي ما الصفحة بتشغلها: MainActivity، والـBridge اللي هي سجلته على الـWebView. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;
    Bridge br;
    /**
     * Paths used in the tests, such as media/... and daftar-data.json, are relative to this
     * directory.
     */
    File files;

    @Before public void start() {
        // setup() runs create, start and resume, so the server is already running and the page has
        // been loaded.
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctl.get();
        web = (WebView) act.container().getChildAt(0);
        // The shadow returns the same Bridge instance the activity registered, so calls share the
        // activity's state.
        br = (Bridge) shadowOf(web).getJavascriptInterface("Android");
        files = act.getFilesDir();
    }

    /**
     * destroy() runs onDestroy, which stops TinyServer; clearing the property keeps one test's
     * remote address out of the next test.
     */
    @After public void stop() { ctl.destroy(); System.clearProperty("daftar.remote"); }

    static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 returns null, so a 404 from TinyServer shows up through
        // assertNull.
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
    }

    /**
     * JSON quoting may write '/' as "\/"; undoing that lets media paths match plain regexes.
     */
    String js() { String j = shadowOf(web).getLastEvaluatedJavascript(); return j == null ? null : j.replace("\\/", "/"); }

    // التشغيل
    @Test public void startServesPageAndRegistersBridge() throws Exception {
        String base = act.server().baseUrl();
        // The server listens on loopback at a random port, and the page it serves contains the
        // call Android.loadData().
        assertTrue(base.matches("http://127\\.0\\.0\\.1:\\d+/"));
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        assertNotNull(br);
        assertTrue(new String(get(base), "UTF-8").contains("Android.loadData()"));
    }

    // ملف البيانات: .bak من الحفظة اللي قبلها، والحفظة الفاضية أو القصيرة مرفوضة
    @Test public void saveKeepsBackupOfPreviousAndRefusesShortSaves() throws Exception {
        // After two saves, the .bak holds the first one, and no daftar-data.tmp file may remain.
        assertTrue(br.saveData("{\"a\":1}"));
        assertTrue(br.saveData("{\"a\":2}"));
        assertEquals("{\"a\":2}", br.loadData());
        assertEquals("{\"a\":1}", br.loadDataBackup());
        assertFalse(new File(files, "daftar-data.tmp").exists());
        // A short save ("x") and an empty save both return false, and the stored data stays
        // {"a":2}.
        assertFalse(br.saveData("x"));
        assertFalse(br.saveData(""));
        assertEquals("{\"a\":2}", br.loadData());
        assertTrue(new JSONObject(br.dataInfo()).getBoolean("exists"));
        // With the main file deleted, loadData falls back to the backup copy, {"a":1}.
        new File(files, "daftar-data.json").delete();
        assertEquals("{\"a\":1}", br.loadData());
    }

    // صور الصفحة، وبيرجعها TinyServer؛ و".." مرفوض
    @Test public void savedImageIsServedAndDotDotRefused() throws Exception {
        // Base64 flag 0 is DEFAULT; the returned path has the form media/<prefix>_<digits>.jpg.
        String rel = br.saveImage(android.util.Base64.encodeToString("JPEGDATA".getBytes(), 0), "case_1");
        assertTrue(rel.matches("media/case_1_\\d+\\.jpg"));
        assertTrue(br.fileExists(rel));
        assertEquals("JPEGDATA", new String(get(act.server().baseUrl() + rel)));
        br.saveData("{\"keep\":1}");
        // A ".." path is refused in three ways: fileExists is false, deleteFile leaves
        // daftar-data.json in place, and the HTTP fetch returns null.
        assertFalse(br.fileExists("media/../daftar-data.json"));
        br.deleteFile("media/../daftar-data.json");
        assertTrue(new File(files, "daftar-data.json").exists());
        assertNull(get(act.server().baseUrl() + "media/../daftar-data.json"));
        br.deleteFile(rel);
        assertFalse(br.fileExists(rel));
        assertNull(get(act.server().baseUrl() + rel));
    }

    // الكاميرا والمعرض: الصورة بتتصغر لـ1600 بكسل بالكتير وبتتحفظ JPEG في media
    @Test public void cameraAndGalleryImportScaledJpeg() throws Exception {
        // For a 4000x3000 source, scaling the longest side down to 1600 gives at most 1600x1200.
        Bitmap big = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
        br.pickImage("camera");
        IntentForResult cam = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // This plays the camera app's part, writing a PNG through the content resolver and so
        // through FileProviderLite.openFile.
        try (OutputStream os = act.getContentResolver().openOutputStream(out)) { big.compress(Bitmap.CompressFormat.PNG, 100, os); }
        // The camera result carries null data; the activity falls back to the camUri it stored.
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // Pulls the media path out of the onImagePicked call string.
        String path = js().replaceAll(".*\"(media/[^\"]+)\".*", "$1");
        assertTrue(js(), path.matches("media/cam_\\d+\\.jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(files, path).getPath(), o);
        assertTrue(Math.max(o.outWidth, o.outHeight) <= 1600);
        byte[] jpg = java.nio.file.Files.readAllBytes(new File(files, path).toPath());
        // FF D8 is the JPEG start marker, which shows the PNG input was re-encoded.
        assertTrue(jpg[0] == (byte) 0xFF && jpg[1] == (byte) 0xD8);

        br.pickImage("gallery");
        IntentForResult gal = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gal.intent.getAction());
        // The gallery pick reuses the camera's output URI as the picked content.
        shadowOf(act).receiveResult(gal.intent, Activity.RESULT_OK, new Intent().setData(out));
        assertTrue(js(), js().matches("window.onImagePicked && window.onImagePicked\\(\"media/gal_\\d+\\.jpg\"\\)"));
    }

    // الطباعة: ورقة A4 مخفية في container() بعنوان السيرفر، وبتتشال بعد 3 دقايق
    @Test public void printRendersOffScreenPaper() {
        br.printHtml("<p>جلسة</p><img src='media/x.jpg'>", "قضية");
        // Printing adds a second, off-screen WebView to the container.
        assertEquals(2, act.container().getChildCount());
        WebView paper = (WebView) act.container().getChildAt(1);
        // The base URL is the server's, so media/x.jpg in the printed HTML resolves against
        // TinyServer.
        assertEquals(act.server().baseUrl(), shadowOf(paper).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<p>جلسة</p><img src='media/x.jpg'>", shadowOf(paper).getLastLoadDataWithBaseURL().data);
        // After the load-finished callback and one second of idling, no error toast has appeared.
        shadowOf(paper).getWebViewClient().onPageFinished(paper, act.server().baseUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, act.container().getChildCount());
        // Three minutes later the paper view has been removed, leaving only the main WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals(1, act.container().getChildCount());
    }

    // مشاركة، اتصال، واتساب، toast — وأشكال الأرقام
    @Test public void shareDialWhatsappAndToast() {
        br.shareText("نص");
        Intent ch = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ch.getAction());
        assertEquals("نص", ((Intent) ch.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        br.callNumber("01012345678");
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01012345678", dial.getDataString());
        // All three spellings must become 201012345678: a leading 0 gets the 20 prefix, a leading
        // 00 is dropped, and '+' and spaces are removed.
        String[][] cases = {{"010 1234 5678", "201012345678"}, {"00201012345678", "201012345678"}, {"+20 101 234 5678", "201012345678"}};
        for (String[] c : cases) {
            br.whatsapp(c[0]);
            assertEquals("https://wa.me/" + c[1], shadowOf(act).getNextStartedActivity().getDataString());
            br.waMe(c[0], "");
            assertEquals("https://wa.me/" + c[1], shadowOf(act).getNextStartedActivity().getDataString());
        }
        // "0100" becomes 20100, and the message is appended after ?text= in Uri-encoded form.
        br.waMe("0100", "موعد الجلسة");
        assertEquals("https://wa.me/20100?text=" + Uri.encode("موعد الجلسة"), shadowOf(act).getNextStartedActivity().getDataString());
        br.toast("اتحفظ");
        assertEquals("اتحفظ", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads every zip entry as UTF-8 text into a map from entry name to content; TreeMap keeps the
     * names sorted.
     */
    static Map<String, String> unzip(InputStream in) throws Exception {
        Map<String, String> m = new TreeMap<>();
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) m.put(e.getName(), new String(z.readAllBytes(), "UTF-8"));
        }
        return m;
    }

    // تصدير نسخة: zip فيه data.json والصور، بيتشارك بـURI من FileProviderLite
    @Test public void exportBackupSharesReadableZip() throws Exception {
        String rel = br.saveImage(android.util.Base64.encodeToString("IMG".getBytes(), 0), "a");
        br.exportBackup("{\"cases\":[1]}");
        // exportBackup starts a chooser, and its EXTRA_INTENT is the real send intent that carries
        // the zip URI.
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // getType resolves to application/zip from the .zip extension.
        assertEquals("application/zip", act.getContentResolver().getType(uri));
        Map<String, String> zip = unzip(act.getContentResolver().openInputStream(uri));
        assertEquals("{\"cases\":[1]}", zip.get("data.json"));
        assertEquals("IMG", zip.get(rel));
        // The exported zip stays in files/docs, named backup-<8 digits>-<4 digits>.zip.
        assertTrue(new File(files, "docs").list()[0].matches("backup-\\d{8}-\\d{4}\\.zip"));
        // FileProviderLite.fileFor refuses a content URI containing "..".
        try { act.getContentResolver().openInputStream(Uri.parse("content://com.caldarel.daftaralmohami.files/docs/../daftar-data.json")); fail(); }
        catch (FileNotFoundException expected) { }
    }

    // استيراد نسخة: الصور بترجع والبيانات بتبقى بيانات التطبيق؛ ملف من غير بيانات بيطلع toast
    @Test public void importBackupRestoresDataAndMedia() throws Exception {
        String rel = br.saveImage(android.util.Base64.encodeToString("IMG".getBytes(), 0), "a");
        File zip = new File(files, "docs/in.zip");
        zip.getParentFile().mkdirs();
        // The zip is written while the image still exists; deleting the image afterwards shows
        // that import restores it.
        Bridge.writeZip(zip, "{\"cases\":[2]}");
        new File(files, rel).delete();
        br.importBackup();
        IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
        // 1003 is REQ_BACKUP, which routes the result to the restore branch.
        assertEquals(1003, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        assertEquals("{\"cases\":[2]}", br.loadData());
        assertTrue(br.fileExists(rel));
        // A successful restore reloads the page exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        File empty = new File(files, "empty.zip");
        // A zip with no entries produces the no-data toast and leaves the earlier data unchanged.
        new java.util.zip.ZipOutputStream(new FileOutputStream(empty)).close();
        br.importBackup();
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(empty)));
        assertEquals("الملف مفيهوش بيانات", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"cases\":[2]}", br.loadData());
    }

    // النسخة التلقائية: واحدة لكل يوم، وآخر 3 بس
    @Test public void autoBackupKeepsNewestThree() throws Exception {
        File dir = new File(files, "backups");
        dir.mkdirs();
        for (String d : new String[]{"20200101", "20200102", "20200103"}) new File(dir, "auto-" + d + ".zip").createNewFile();
        br.autoBackup("{\"x\":1}");
        String today = "auto-" + new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".zip";
        String[] left = dir.list();
        Arrays.sort(left);
        // Adding today's backup removes the oldest one, 20200101; sorting by name gives date
        // order.
        assertArrayEquals(new String[]{"auto-20200102.zip", "auto-20200103.zip", today}, left);
        assertEquals("{\"x\":1}", unzip(new FileInputStream(new File(dir, today))).get("data.json"));
        // dataInfo reports the same count of 3.
        assertEquals(3, new JSONObject(br.dataInfo()).getInt("backups"));
    }

    // التذكيرات: القديمة بتتلغي، اللي فات ماله منبّه، والمنبّه بيطلع إشعار بالعنوان والنص
    @Test public void remindersScheduleCancelAndNotify() throws Exception {
        long soon = System.currentTimeMillis() + 3600_000;
        ShadowAlarmManager am = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        // "b" fires 1000 ms after the epoch, which is already past, so only "a" gets an alarm.
        br.scheduleReminders("[{\"id\":\"a\",\"at\":" + soon + ",\"title\":\"جلسة\",\"body\":\"محكمة\"},{\"id\":\"b\",\"at\":1000}]");
        assertEquals(1, am.getScheduledAlarms().size());
        // The second call replaces the earlier alarms: there is still one alarm, now for "c" at
        // soon+1.
        br.scheduleReminders("[{\"id\":\"c\",\"at\":" + (soon + 1) + ",\"title\":\"ميعاد\",\"body\":\"موكل\"}]");
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = am.getScheduledAlarms().get(0);
        assertEquals(soon + 1, alarm.getTriggerAtMs());
        am.fireAlarm(alarm);
        // Idling the main looper lets the receiver run and post its notification.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> ns = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, ns.size());
        assertEquals("ميعاد", ns.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("موكل", ns.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(ns.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    // البديل اللي في stubs/ بيشتغل كسيرفر منفصل على الجهاز ده، والتطبيق بيتوجه له بالإعداد
    static Process stub(String dir) throws Exception {
        // Runs RemoteStub as a single-file source program with the same JDK; port 0 makes it
        // choose a free port and print it on its first line.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RemoteStub.java", dir, "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // This blocks until the process has printed its port.
        String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        System.setProperty("daftar.remote", "http://127.0.0.1:" + port);
        return p;
    }

    // fetchBlocked بيرجع من خيط تاني: بنستنى السكريبت اللي بيتنفذ في الـWebView
    static String awaitJs(WebView w) throws Exception {
        // Polls up to 300 times at 50 ms intervals, about 15 seconds, idling the main looper so
        // that posted scripts run.
        for (int i = 0; i < 300 && shadowOf(w).getLastEvaluatedJavascript() == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    // القائمة المقفولة: 3 مصادر بتتدمج من غير تكرار (ab-12 وAB12 واحد)
    @Test public void blockedListMergesSourcesWithoutDuplicates() throws Exception {
        Process p = stub("stubs/data");
        try {
            br.fetchBlocked("cb");
            String js = awaitJs(web);
            assertTrue(js, js.startsWith("window.onBlockedInfo && window.onBlockedInfo(\"page,+api,+pages\","));
            // The merged list reaches the callback as a quoted JSON string, not as a raw array.
            assertTrue(js, js.endsWith("window.cb && window.cb(" + JSONObject.quote("[\"AB-12\",\"CD34\",\"EF56\",\"GH78\"]") + ")"));
        } finally { p.destroy(); }
    }

    // ولو كل المصادر وقعت، onBlockedError بيقول سبب كل واحد
    @Test public void blockedListReportsEachFailure() throws Exception {
        // Binding a ServerSocket and closing it leaves a port with nothing listening, so every
        // source fails to connect.
        try (ServerSocket s = new ServerSocket(0)) { System.setProperty("daftar.remote", "http://127.0.0.1:" + s.getLocalPort()); }
        br.fetchBlocked("cb");
        String err = awaitJs(web);
        assertTrue(err, err.startsWith("window.onBlockedError && window.onBlockedError(\"page: خطأ ConnectException"));
        assertTrue(err, err.contains("api: خطأ ConnectException") && err.contains("pages: خطأ ConnectException"));
    }

    // الرخصة: الحالة من License، والتفعيل قرار السيرفر (البديل بيرفض دايماً)، وترجيع الساعة مش بيفيد
    @Test public void licenseStateAndRefusedActivation() throws Exception {
        JSONObject st = new JSONObject(br.licenseState());
        // The device code is 8 uppercase hex characters, saved on first use and so the same on
        // later calls.
        assertTrue(st.getString("deviceCode").matches("[0-9A-F]{8}"));
        assertEquals(st.getString("deviceCode"), new JSONObject(br.licenseState()).getString("deviceCode"));
        assertFalse(st.getBoolean("activated"));
        assertFalse(st.getBoolean("active"));
        assertEquals(0L, st.getLong("trialLeftMs"));
        assertEquals("3.8", st.getString("version"));
        assertEquals("1.0", br.version());
        long future = System.currentTimeMillis() + 86400_000L;
        // Setting seen a day ahead makes refNow report that later time, because it takes the
        // larger of the clock and seen.
        act.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putLong("seen", future).commit();
        assertEquals(future, new JSONObject(br.licenseState()).getLong("now"));

        Process p = stub("stubs/data");
        // RemoteStub answers /activate with ok false and this reason, so activate returns the
        // reason and saves nothing.
        try { assertEquals("الكود غير صحيح", br.activate("ABCD-1234")); } finally { p.destroyForcibly().waitFor(); }
        st = new JSONObject(br.licenseState());
        assertFalse(st.getBoolean("activated"));
        assertEquals("", st.getString("code"));
        // With the process killed and awaited, the request cannot connect (code 0), so activate
        // returns the no-connection message.
        assertTrue(br.activate("ABCD-1234").startsWith("مفيش اتصال"));
    }
}
