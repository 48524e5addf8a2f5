/*
 * Serves as the Android side of a WebView page: every @JavascriptInterface method is callable from
 * page script, and results come back as return values or as script run in the WebView set through
 * setWeb. One group fetches a list from three remote sources, merges it without duplicates and
 * passes it to page callbacks; others store images under files/media, render HTML off screen for
 * A4 printing, and launch share, dial and WhatsApp intents. The rest write ZIP backups (data.json
 * plus every media file), schedule reminder alarms, persist the main data file with .tmp and .bak
 * copies, and report license state. All these parts share the app's files-directory layout (media,
 * docs, backups, daftar-data.*), and anything touching views is posted to the UI thread.
 */
package com.caldarel.daftaralmohami;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridge — كاميرا + نسخة احتياطية + تذكيرات + طباعة منسقة + واتساب.
 */
public class Bridge {

    /**
     * Activity used as the Context for files, intents, system services and UI-thread posting;
     * every method depends on it.
     */
    private final MainActivity act;
    /**
     * Target for fetchBlocked results; stays null until setWeb is called, and while null the
     * fetched result is silently dropped.
     */
    private WebView mainWeb;

    public void setWeb(WebView w) { this.mainWeb = w; }

    public Bridge(MainActivity a, TinyServer s) { this.act = a; }

    // ════════ مكتبة الصور المقفولة: تحميل القائمة من أكتر من مصدر ════════

    private static final String BLOCKED_TG =
            "https://api.telegra.ph/getPage/8f7ipp73ic-b-12-12?return_content=true";

    // صفحة تيليجراف العادية (HTML)
    private static final String BLOCKED_TG_HTML =
            "https://telegra.ph/8f7ipp73ic-b-12-12";

    // الرابط الاحتياطي
    private static final String BLOCKED_URL =
            "https://blocklist-host.example/blocked.json";

    // لو الإعداد daftar.remote متحدد (زي http://127.0.0.1:8099) العناوين البعيدة بتروح له بنفس مساراتها
    static String remote(String u) {
        String base = System.getProperty("daftar.remote");
        return (base == null || base.isEmpty()) ? u : u.replaceFirst("^https?://[^/]+", base);
    }

    /**
     * Result of one GET: code stays 0 when no HTTP status was received (an exception occurred),
     * and err then carries the exception text; size is the body length in characters, not bytes.
     */
    static class Resp { int code=0; int size=0; String body=""; String err=""; }

    // طلب GET واحد — يرجّع الكود والرد أو وصف الخطأ
    static Resp httpGetResp(String u) {
        Resp r = new Resp();
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(remote(u)).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(6000);
            c.setRequestMethod("GET");
            c.setRequestProperty("Cache-Control","no-cache");
            c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36");
            c.setRequestProperty("Accept","text/html,application/json,*/*");
            r.code = c.getResponseCode();
            // Status 400 and above reads the error stream so the body still shows the server's
            // error page; that stream may be null, which leaves the body empty.
            java.io.InputStream is = (r.code>=400) ? c.getErrorStream() : c.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            if (is!=null) {
                byte[] b = new byte[4096]; int n;
                while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                is.close();
            }
            r.body = new String(bo.toByteArray(),"UTF-8");
            r.size = r.body.length();
        } catch(Throwable t) {
            String m = t.getMessage();
            String s = t.getClass().getSimpleName() + (m==null?"":(": "+m));
            // Error text is the exception class name plus its message, cut to 90 characters so it
            // fits in the status line shown to the page.
            r.err = (s.length()>90) ? s.substring(0,90) : s;
        } finally { if (c!=null) try{ c.disconnect(); }catch(Throwable x){} }
        return r;
    }

    /**
     * Any status other than 200, including redirects and failures (code 0), collapses to an empty
     * string.
     */
    private static String httpGetOnce(String u) {
        Resp r = httpGetResp(u);
        return (r.code==200) ? r.body : "";
    }

    // محاولتين لو الرد طلع فاضي
    private static String httpGet(String u) {
        // Two attempts with a 400 ms pause after each empty result, so a double failure returns ""
        // after about 800 ms plus request time.
        for (int i = 0; i < 2; i++) {
            String b = httpGetOnce(u);
            if (b != null && b.length() > 0) return b;
            try { Thread.sleep(400); } catch (Throwable e) { }
        }
        return "";
    }

    // استخراج القائمة JSON من صفحة تيليجراف العادية (HTML)
    private static String parseTelegraphHtml(String html) {
        try {
            // Script and style blocks are removed first so brackets inside them cannot be mistaken
            // for the list; (?is) makes the match case-insensitive and lets . cross newlines.
            String b = html.replaceAll("(?is)<script.*?</script>"," ").replaceAll("(?is)<style.*?</style>"," ");
            int s = b.indexOf("<article"), e = b.indexOf("</article>");
            // When both article tags are found, only the article body is searched; otherwise the
            // whole stripped page is used.
            if (s >= 0 && e > s) b = b.substring(s, e);
            // تحويل الوسوم لأسطر عشان القائمة تبان لوحدها
            b = b.replaceAll("<[^>]+>", "\n");
            // &amp; is decoded last so that "&amp;quot;" becomes the literal "&quot;" and not a
            // quote character.
            b = b.replace("&quot;","\"").replace("&#39;","'").replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");
            // The pattern only matches bracket pairs with no bracket inside, so nested arrays are
            // never matched whole; the first match that parses as a JSONArray wins, e.g.
            // ["AB1","CD2"].
            Matcher m = Pattern.compile("\\[[^\\[\\]]*\\]").matcher(b);
            while (m.find()) {
                String cand = m.group().trim();
                try { new JSONArray(cand); return cand; } catch (Throwable x) { }
            }
        } catch(Throwable t) { }
        return "";
    }

    // استخراج قائمة JSON من رد API تيليجراف
    private static String parseTelegraph(String body) {
        try {
            // Expects {"ok":true,"result":{"content":[...]}} and scans each content node's
            // children for a string beginning with "["; a string that fails to parse throws to the
            // outer catch, ending the whole scan with "".
            org.json.JSONObject root = new org.json.JSONObject(body);
            if (!root.optBoolean("ok")) return "";
            org.json.JSONArray content = root.getJSONObject("result").getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                org.json.JSONObject node = content.optJSONObject(i);
                if (node == null) continue;
                org.json.JSONArray ch = node.optJSONArray("children");
                if (ch == null) continue;
                for (int j = 0; j < ch.length(); j++) {
                    Object c = ch.opt(j);
                    if (c instanceof String) {
                        String s = ((String) c).trim();
                        if (s.startsWith("[")) { new org.json.JSONArray(s); return s; }
                    }
                }
            }
        } catch (Throwable t) { }
        return "";
    }

    /**
     * Runs on its own thread because JavaScript-interface calls must not block; the three sources
     * are queried one after another, each with 6 s connect and read timeouts, and cb names a
     * window function that receives the merged list.
     */
    @android.webkit.JavascriptInterface
    public void fetchBlocked(final String cb) {
        new Thread(new Runnable() { public void run() {
            java.util.List<String> arrs = new java.util.ArrayList<String>();
            java.util.List<String> srcs = new java.util.ArrayList<String>();
            StringBuilder det = new StringBuilder(); String rawBlocked = "";
            // مصدر 0: صفحة تيليجراف العادية
            Resp rHtml = httpGetResp(BLOCKED_TG_HTML);
            // rawBlocked keeps the first non-empty body from any source, whatever its status, and
            // only feeds the 160-character preview sent to onBlockedInfo.
            if (rawBlocked.length()==0 && rHtml.body.length()>0) rawBlocked = rHtml.body;
            String htmlArr = (rHtml.code==200) ? parseTelegraphHtml(rHtml.body) : "";
            // Success adds the array and a source tag; failure appends a status such as "page:
            // HTTP 404 / 1234 حرف | " to det, which reaches the page only when every source fails.
            if (htmlArr.length()>0) { arrs.add(htmlArr); srcs.add("page"); }
            else det.append("page: ").append((rHtml.code==0)? "خطأ "+rHtml.err : ("HTTP "+rHtml.code+" / "+rHtml.size+" حرف")).append(" | ");
            // مصدر 1: API تيليجراف
            Resp rTg = httpGetResp(BLOCKED_TG);
            if (rawBlocked.length()==0 && rTg.body.length()>0) rawBlocked = rTg.body;
            String tgArr = (rTg.code==200) ? parseTelegraph(rTg.body) : "";
            if (tgArr.length()>0) { arrs.add(tgArr); srcs.add("api"); }
            else det.append("api: ").append((rTg.code==0)? "خطأ "+rTg.err : ("HTTP "+rTg.code+" / "+rTg.size+" حرف")).append(" | ");
            // مصدر 2: الرابط الاحتياطي
            Resp rA = httpGetResp(BLOCKED_URL + "?v=" + System.currentTimeMillis());
            if (rawBlocked.length()==0 && rA.body.length()>0) rawBlocked = rA.body;
            String pgArr = "";
            // The fallback body is used only if, after trimming, it starts with "[" and parses as
            // a JSON array.
            if (rA.code==200) { String pb=rA.body.trim(); if (pb.startsWith("[")) { try { new org.json.JSONArray(pb); pgArr = pb; } catch (Throwable e) { } } }
            if (pgArr.length()>0) { arrs.add(pgArr); srcs.add("pages"); }
            else det.append("pages: ").append((rA.code==0)? "خطأ "+rA.err : ("HTTP "+rA.code+" / "+rA.size+" حرف")).append(" | ");

            // دمج القوائم بدون تكرار
            String merged = ""; String srcLine = "";
            if (arrs.size() > 0) {
                try {
                    org.json.JSONArray out = new org.json.JSONArray();
                    java.util.HashSet<String> seen = new java.util.HashSet<String>();
                    for (int i=0;i<arrs.size();i++) {
                        org.json.JSONArray arr = new org.json.JSONArray(arrs.get(i));
                        for (int j=0;j<arr.length();j++) {
                            String a = String.valueOf(arr.opt(j)).trim();
                            // Duplicates are detected on an uppercase key with everything but A–Z
                            // and 0–9 removed: "ab-12" and "AB12" both give "AB12", so only the
                            // first spelling seen is kept, and entries whose key is empty are
                            // dropped.
                            String k = a.toUpperCase().replaceAll("[^A-Z0-9]","");
                            if (k.length()==0 || seen.contains(k)) continue;
                            seen.add(k); out.put(a);
                        }
                    }
                    merged = out.toString();
                    // Turns the source list into a compact tag: ["page","api"] prints as "[page,
                    // api]" and becomes "page,+api".
                    srcLine = srcs.toString().replace("[","").replace("]","").replace(" ","+");
                } catch (Throwable e) { }
            }
            // Final copies are needed because the values are read inside the anonymous UI-thread
            // Runnable.
            final String fMerged = merged, fSrc = srcLine, fDet = det.toString();
            String preview = (rawBlocked==null?"":rawBlocked).replace("\n"," ");
            if (preview.length()>160) preview = preview.substring(0,160);
            final String fPrev = preview;
            try {
                // evaluateJavascript must be called on the UI thread, so delivery is posted there
                // from the fetch thread.
                act.runOnUiThread(new Runnable() { public void run() {
                    try {
                        if (mainWeb==null) return;
                        String js;
                        if (fMerged==null || fMerged.length()==0) {
                            // JSONObject.quote turns the text into a quoted, escaped JS string
                            // literal; with no recorded detail, a generic connection-failure
                            // message is sent.
                            js = "window.onBlockedError && window.onBlockedError("+ org.json.JSONObject.quote(fDet.length()==0?"فشل الاتصال":fDet) +")";
                        } else {
                            // On success two calls are chained: onBlockedInfo(sources, preview)
                            // first, then the cb function with the merged array passed as a JSON
                            // string the page must parse; each runs only if the window function
                            // exists.
                            js = "window.onBlockedInfo && window.onBlockedInfo("+ org.json.JSONObject.quote(fSrc) +","+ org.json.JSONObject.quote(fPrev) +");"
                               + "window."+cb+" && window."+cb+"("+ org.json.JSONObject.quote(fMerged) +")";
                        }
                        mainWeb.evaluateJavascript(js, null);
                    } catch (Throwable t) { }
                } });
            } catch (Throwable t) { }
        } }, "blocked-fetch").start();
    }

    // ---------- ملفات (صور) ----------

    @JavascriptInterface
    public String saveImage(String base64, String name) {
        try {
            // Decodes the page's Base64 and writes the bytes unchanged; the file always gets a
            // .jpg name whatever the content is.
            byte[] data = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            File dir = new File(act.getFilesDir(), "media");
            if (!dir.exists()) dir.mkdirs();
            // Only ASCII letters, digits, "_" and "-" survive, so "قضية 1" becomes "1"; a name
            // with none of these leaves an empty prefix and a file like "_1700000000000.jpg".
            String clean = (name==null||name.isEmpty())?"img" : name.replaceAll("[^a-zA-Z0-9_-]","");
            String fname = clean + "_" + System.currentTimeMillis() + ".jpg";
            File f = new File(dir, fname);
            try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
            // The returned path is relative to the files directory, the same form deleteFile and
            // fileExists accept; "" means the decode or write failed.
            return "media/" + fname;
        } catch (Exception e) { return ""; }
    }

    @JavascriptInterface
    public void deleteFile(String rel) {
        try {
            // Paths are resolved under the app files directory, and any path containing ".." is
            // ignored, as is null or empty input.
            if (rel == null || rel.isEmpty() || rel.contains("..")) return;
            File f = new File(act.getFilesDir(), rel);
            if (f.exists()) f.delete();
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public boolean fileExists(String rel) {
        if (rel == null || rel.isEmpty() || rel.contains("..")) return false;
        return new File(act.getFilesDir(), rel).exists();
    }

    // ---------- كاميرا / استيراد صورة ----------

    @JavascriptInterface
    public void pickImage(String source) {
        // source: "camera" أو أي حاجة تانية للمعرض
        try {
            // Only the exact string "camera" opens the camera; any other value, null included,
            // opens the gallery.
            if ("camera".equals(source)) act.startCameraPick();
            else act.startGalleryPick();
        } catch (Throwable t) { toast("مش قادر أفتح الكاميرا"); }
    }

    // يستقبل URI صورة من الكاميرا/المعرض ويضغطها محلياً ويحفظها — يرجع rel أو ''
    public String importImage(android.net.Uri uri, String namePrefix) {
        try {
            // قراءة مع تصغير لتوفير الرام
            android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            // First pass reads only the image dimensions; the stream is consumed, so a second
            // stream is opened for the real decode.
            opt.inJustDecodeBounds = true;
            InputStream is = act.getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(is, null, opt);
            if (is != null) is.close();
            int max = Math.max(opt.outWidth, opt.outHeight);
            int sample = 1;
            while ((max / sample) > 1600) sample *= 2;
            android.graphics.BitmapFactory.Options opt2 = new android.graphics.BitmapFactory.Options();
            opt2.inSampleSize = sample;
            is = act.getContentResolver().openInputStream(uri);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(is, null, opt2);
            if (is != null) is.close();
            // Null means the content could not be decoded as an image, and nothing is written.
            if (bmp == null) return "";
            File dir = new File(act.getFilesDir(), "media");
            if (!dir.exists()) dir.mkdirs();
            String fname = (namePrefix==null?"img" : namePrefix) + "_" + System.currentTimeMillis() + ".jpg";
            File f = new File(dir, fname);
            FileOutputStream fos = new FileOutputStream(f);
            // Always re-encoded as JPEG at quality 85, whatever the source format.
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fos);
            fos.close();
            return "media/" + fname;
        } catch (Throwable t) { return ""; }
    }

    /**
     * طباعة منسقة (A4) — صفحة مخفية بأبعاد A4 بالبكسل ثم فتح مدير الطباعة.
     * jobName = اسم الوثيقة.
     *
     * الـWebView لازم يفضل حي لحد ما الطباعة تخلص، عشان كده بيتدمر بعد 3 دقايق مش فوراً.
     */
    @JavascriptInterface
    public void printHtml(final String html, final String jobName) {
        // Falls back to "ورقة" when no job name is given; the name is used both as the print job
        // name and by the document adapter.
        final String name = (jobName==null||jobName.isEmpty())? "ورقة" : jobName;
        renderPaper(html, new PaperReady() { public void ready(final WebView w) {
            try {
                PrintManager pm = (PrintManager) act.getSystemService(Context.PRINT_SERVICE);
                PrintAttributes attrs = new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                // The print adapter comes from the hidden WebView, so that view must stay alive
                // while the print dialog uses it.
                pm.print(name, w.createPrintDocumentAdapter(name), attrs);
                dropLater(w, 180000);   // دمّر بعد 3 دقايق
            } catch (Exception e) { toast("مش قادر أفتح الطباعة"); drop(w); }
        } });
    }

    // عرض الورقة في WebView مخفي خارج الشاشة ثم استدعاء ready على الـUI thread
    interface PaperReady { void ready(WebView w); }

    /**
     * Builds a throwaway WebView on the UI thread; cb.ready runs on the main looper only after
     * onPageFinished, and the caller owns the view afterwards and must release it through drop or
     * dropLater.
     */
    private void renderPaper(final String html, final PaperReady cb) {
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                final WebView w = new WebView(act);
                // أبعاد A4 بالبكسل، ومزاح خارج الشاشة
                w.setLayoutParams(new android.widget.FrameLayout.LayoutParams(794, 1123));
                // Shifting it far left keeps it laid out and drawn while it stays invisible to the
                // user.
                w.setTranslationX(-30000f);
                WebSettings s = w.getSettings();
                s.setJavaScriptEnabled(false);
                s.setAllowFileAccess(false);
                s.setAllowContentAccess(true);
                // With overview mode and wide viewport off, the page is laid out at the view's own
                // 794 px width and not scaled to a wider virtual viewport.
                s.setLoadWithOverviewMode(false);
                s.setUseWideViewPort(false);
                w.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView view, String url) {
                        // مهلة قصيرة للرسم قبل فتح مدير الطباعة
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() { cb.ready(w); }
                        }, 700);
                    }
                });
                // The view is attached to the activity's container so it gets real layout and
                // drawing before printing.
                act.container().addView(w);
                // The base URL lets relative links in the HTML, such as media paths, resolve
                // against the app's local server.
                w.loadDataWithBaseURL(act.server().baseUrl(), html, "text/html", "UTF-8", null);
            } catch (Exception e) { toast("مش قادر أجهز الورقة"); }
        } });
    }
    // تدمير الـWebView (لازم من الـUI thread)
    private void drop(final WebView w) {
        act.runOnUiThread(new Runnable() { public void run() {
            // Detaches from the parent before destroy; errors, such as a view already destroyed,
            // are swallowed.
            try { ViewGroup p = (ViewGroup) w.getParent(); if (p!=null) p.removeView(w); w.destroy(); } catch (Exception e) {}
        } });
    }
    // تدمير مؤجَّل: المهلة على الـmain looper
    private void dropLater(final WebView w, long delayMs) {
        // The delay runs on the main looper and drop posts again to the UI thread, so it can be
        // called from any thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { drop(w); } }, delayMs);
    }

    // مشاركة ملف عن طريق FileProviderLite
    private void shareFile(File f, String mime, String title) {
        try {
            // The file is exposed through a content URI, and the read-grant flag lets the chosen
            // app open it.
            Uri uri = FileProviderLite.uriFor(act, f);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(mime);
            it.putExtra(Intent.EXTRA_STREAM, uri);
            it.putExtra(Intent.EXTRA_SUBJECT, title);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(Intent.createChooser(it, "ابعت على"));
        } catch (Exception e) { toast("مش قادر أبعت الملف"); }
    }

    // ---------- واتساب / اتصال / مشاركة ----------

    @JavascriptInterface
    public void shareText(String text) {
        try {
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_TEXT, text);
            // Wrapped in a chooser so the user picks the target app every time.
            act.startActivity(Intent.createChooser(it, "ابعت على"));
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public void callNumber(String num) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num));
            act.startActivity(it);
        } catch (Exception e) { }
    }

    @JavascriptInterface
    public void whatsapp(String num) {
        try {
            // Keeps digits only and turns a local leading 0 into country code 2: "010 1234 5678"
            // gives "201012345678"; null input throws and shows the not-installed toast.
            String n = num.replaceAll("[^0-9]", "");
            if (n.startsWith("00")) n = n.substring(2);      // "00" الدولي بيتشال زي waMe
            if (n.startsWith("0")) n = "2" + n;
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + n));
            act.startActivity(it);
        } catch (Exception e) { toast("واتساب مش متسطب"); }
    }

    // فتح محادثة واتساب لرقم مع نص اختياري
    @JavascriptInterface
    public void waMe(String num, String text) {
        try {
            String n = (num == null) ? "" : num.replaceAll("[^0-9]", "");
            // An international "00" prefix is dropped first, so "00201012345678" gives
            // "201012345678" and is not changed again by the next step.
            if (n.startsWith("00")) n = n.substring(2);
            if (n.startsWith("0")) n = "2" + n;          // مصر افتراضياً
            // The optional text is URI-encoded into the text query parameter; null or empty text
            // adds no query at all.
            String url = "https://wa.me/" + n
                    + ((text != null && !text.isEmpty()) ? ("?text=" + Uri.encode(text)) : "");
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
        } catch (Throwable t) {
            toast("واتساب مش متسطب");
        }
    }

    @JavascriptInterface
    public void toast(String msg) {
        // Null becomes an empty message, so page code may pass null.
        Toast.makeText(act, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    // ════════ نسخة احتياطية ════════

    @JavascriptInterface
    public void exportBackup(String dataJson) {
        try {
            File docDir = new File(act.getFilesDir(), "docs");
            if (!docDir.exists()) docDir.mkdirs();
            // The timestamp has minute resolution, so two exports in the same minute write to the
            // same file name.
            String ts = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date());
            File zip = new File(docDir, "backup-" + ts + ".zip");
            writeZip(zip, dataJson);
            // مشاركة الملف مباشرة
            shareFile(zip, "application/zip", "نسخة احتياطية - دفتر المحامي");
        } catch (Exception e) { toast("مش قادر أعمل النسخة"); }
    }

    @JavascriptInterface
    public void importBackup() {
        // يفتح منتقي الملفات → النتيجة بترجع في onActivityResult في MainActivity
        try {
            Intent it = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            it.addCategory(Intent.CATEGORY_OPENABLE);
            it.setType("*/*");
            // REQ_BACKUP is the request code MainActivity matches when the picked file comes back.
            act.startActivityForResult(it, MainActivity.REQ_BACKUP);
        } catch (Exception e) { toast("مش قادر أفتح الملفات"); }
    }

    // نسخة احتياطية تلقائية محلية (واحدة لكل يوم)
    @JavascriptInterface
    public void autoBackup(String dataJson) {
        try {
            File dir = new File(act.getFilesDir(), "backups");
            if (!dir.exists()) dir.mkdirs();
            // The name carries only the date, so repeated calls on the same day overwrite that
            // day's file.
            String ts = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            File zip = new File(dir, "auto-" + ts + ".zip");
            writeZip(zip, dataJson);
            // احتفظ بآخر 3 نسخ بس
            File[] all = dir.listFiles();
            if (all != null && all.length > 3) {
                // Names such as auto-20240131.zip sort in date order, so the first length−3
                // entries are the oldest and are deleted, leaving three.
                java.util.Arrays.sort(all, new java.util.Comparator<File>() {
                    public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
                });
                for (int i = 0; i < all.length - 3; i++) all[i].delete();
            }
        } catch (Exception e) { }
    }

    /**
     * Writes data.json first, then every regular file from the media folder as media/<name>; a ZIP
     * made this way is read back by readZip.
     */
    public static void writeZip(File zip, String dataJson) throws Exception {
        // The media folder is found next to the ZIP's parent folder: for files/docs/backup-x.zip
        // it is files/media, which is where saveImage and importImage store images.
        File mediaRoot = new File(zip.getParentFile().getParentFile()!=null? zip.getParentFile().getParentFile() : zip.getParentFile(), "media");
        // The ZIP stream is closed first (resources close in reverse order) so its central
        // directory is written before the file stream closes; both close when a write fails too.
        try (FileOutputStream fos = new FileOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(fos)) {
            zos.putNextEntry(new ZipEntry("data.json"));
            // A null dataJson is stored as "{}" so the archive always holds a valid data.json.
            zos.write((dataJson==null? "{}" : dataJson).getBytes("UTF-8"));
            zos.closeEntry();
            File[] files = mediaRoot.listFiles();
            if (files != null) {
                byte[] buf = new byte[16384];
                for (File f : files) {
                    // Subfolders are skipped, so only the flat set of media files is archived.
                    if (!f.isFile()) continue;
                    zos.putNextEntry(new ZipEntry("media/" + f.getName()));
                    try (FileInputStream fis = new FileInputStream(f)) {
                        int n;
                        while ((n = fis.read(buf)) > 0) zos.write(buf, 0, n);
                    }
                    zos.closeEntry();
                }
            }
        }
    }

    // قراءة ZIP وإرجاع JSON داخلي وإعادة وضع الصور
    public static String readZip(android.content.Context c, Uri uri) throws Exception {
        try (InputStream is = c.getContentResolver().openInputStream(uri); ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry ze;
            String json = null;
            File mediaRoot = new File(c.getFilesDir(), "media");
            if (!mediaRoot.exists()) mediaRoot.mkdirs();
            byte[] buf = new byte[16384];
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                // Entry names containing ".." are skipped and not extracted.
                if (name.contains("..")) continue;
                if (name.equals("data.json")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int n;
                    while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
                    json = new String(bo.toByteArray(), "UTF-8");
                } else if (name.startsWith("media/")) {
                    // substring(6) removes the "media/" prefix: "media/img_1.jpg" becomes
                    // files/media/img_1.jpg, replacing any file with that name; other entries are
                    // ignored.
                    File out = new File(mediaRoot, name.substring(6));
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
                zis.closeEntry();
            }
            return json;
        }
    }

    // ---------- تذكيرات / إشعارات ----------

    // الويب بيبعت قايمة: [{id, at(ms), title, body}]. بنجدولها وننسى القديم.
    @JavascriptInterface
    public void scheduleReminders(String itemsJson) {
        try {
            AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            SharedPreferences prefs = act.getSharedPreferences("reminders", Context.MODE_PRIVATE);
            // ألغي التذكيرات اللي اتجدولت قبل كده
            Set<String> oldIds = prefs.getStringSet("ids", new HashSet<String>());
            for (String oid : oldIds) {
                Intent ri = new Intent(act, ReminderReceiver.class);
                // The request code must be the same id.hashCode() used when scheduling, or the
                // same PendingIntent is not found; FLAG_NO_CREATE returns null when none exists.
                PendingIntent pi = PendingIntent.getBroadcast(act, oid.hashCode(), ri,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null) am.cancel(pi);
            }
            // A null list is treated as empty, which cancels all earlier reminders and schedules
            // none.
            JSONArray arr = new JSONArray(itemsJson==null? "[]" : itemsJson);
            Set<String> newIds = new HashSet<String>();
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long at = o.optLong("at", 0);
                if (at <= now) continue; // اللي فات خلاص ماتعملش له إشعار
                // Items without an id fall back to "r" plus their index, e.g. "r2", so their
                // identity depends on list position.
                String id = o.optString("id", "r"+i);
                Intent ri = new Intent(act, ReminderReceiver.class);
                ri.putExtra("title", o.optString("title", "موعد"));
                ri.putExtra("body", o.optString("body", ""));
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code, so a changed title or body takes effect.
                PendingIntent pi = PendingIntent.getBroadcast(act, id.hashCode(), ri,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // setAndAllowWhileIdle lets the alarm fire in Doze; if it throws, a plain set
                    // is used instead.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } catch (Exception e) { am.set(AlarmManager.RTC_WAKEUP, at, pi); }
                newIds.add(id);
            }
            // Only the ids that were actually scheduled are saved, so past items are never
            // cancelled on the next call.
            prefs.edit().putStringSet("ids", newIds).apply();
        } catch (Exception e) { }
    }

    // ---------- تخزين البيانات ----------
    // الملف الأساسي بيتكتب بكتابة مؤقتة + إعادة تسمية، مع نسخة احتياطية (.bak) من الحفظة اللي قبلها.

    private File dataFile() { return new File(act.getFilesDir(), "daftar-data.json"); }

    private static String readFile(File f) {
        try {
            if (f==null || !f.exists() || f.length()==0) return "";
            FileInputStream fis = new FileInputStream(f);
            // Allocates exactly the file length and reads until full or end of stream; off, not
            // size, bounds the decoded text, so a short read never adds trailing zero bytes.
            int size = (int) f.length();
            byte[] b = new byte[size]; int off=0, n;
            try { while (off < size && (n = fis.read(b, off, size-off)) > 0) off += n; } finally { fis.close(); }
            return new String(b, 0, off, "UTF-8");
        } catch (Throwable t) { return ""; }
    }
    private static boolean writeFile(File f, byte[] data) {
        try {
            try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); fos.flush(); }
            // Success means the file's length on disk matches the byte count, not just that no
            // exception occurred.
            return f.length() == data.length;
        } catch (Throwable t) { return false; }
    }

    // إرجاع آخر حفظة (الأساسي، ولو فاضي النسخة الاحتياطية)
    @JavascriptInterface
    public String loadData() {
        String t = readFile(dataFile());
        // More than two characters are required, so "{}" or "[]" counts as empty and the .bak copy
        // is returned.
        if (t.length() > 2) return t;
        return readFile(new File(act.getFilesDir(), "daftar-data.bak"));
    }
    // النسخة الاحتياطية بس
    @JavascriptInterface
    public String loadDataBackup() {
        return readFile(new File(act.getFilesDir(), "daftar-data.bak"));
    }

    // حفظ آمن: يعمل نسخة احتياطية من الأساسي قبل ما يمسه، ويكتب المؤقتة ويرفعها
    @JavascriptInterface
    public boolean saveData(String dataJson) {
        // Null or input shorter than two characters is rejected before any file is touched.
        if (dataJson == null || dataJson.length() < 2) return false;
        try {
            byte[] bytes = dataJson.getBytes("UTF-8");
            File main = dataFile();
            File bak  = new File(act.getFilesDir(), "daftar-data.bak");
            File tmp  = new File(act.getFilesDir(), "daftar-data.tmp");
            // ١) انسخ الأساسي للاحتياطي (لو فيه بيانات)
            if (main.exists() && main.length() > 2) {
                String old = readFile(main);
                if (old.length() > 2) writeFile(bak, old.getBytes("UTF-8"));
            }
            // ٢) اكتب المؤقتة كاملة، واتأكد من حجمها
            boolean okTmp = writeFile(tmp, bytes);
            // ٣) رفع المؤقتة للأساسي بإعادة تسمية
            boolean done = false;
            if (okTmp) {
                // The old main file is deleted first so the rename has no existing target; if the
                // rename fails the bytes are written directly and the temp file removed.
                if (main.exists()) main.delete();
                done = tmp.renameTo(main);
                if (!done) { done = writeFile(main, bytes); tmp.delete(); }
            }
            // Whatever failed earlier, a direct write to the main path is tried, then once more;
            // true is returned only if one attempt leaves a file of the full length.
            if (!done) done = writeFile(main, bytes);                       // احتياطي مباشر
            if (!done) done = writeFile(new File(act.getFilesDir(), "daftar-data.json"), bytes);
            return done;
        } catch (Throwable t) { return false; }
    }

    // معلومات عن التخزين (للتشخيص أو عرض الحالة)
    @JavascriptInterface
    public String dataInfo() {
        try {
            JSONObject o = new JSONObject();
            File m = dataFile();
            // For a missing file, size and mtime come back as 0, since File.length and
            // lastModified return 0 then.
            o.put("exists", m.exists());
            o.put("size", m.length());
            o.put("mtime", m.lastModified());
            String[] b = new File(act.getFilesDir(), "backups").list();
            // Counts every entry in the backups folder, which holds the daily auto-*.zip files.
            o.put("backups", b == null ? 0 : b.length);
            return o.toString();
        } catch (Throwable t) { return "{}"; }
    }

    // ---------- رخصة التشغيل ----------

    // يقدّم حالة الرخصة للواجهة.
    @JavascriptInterface
    public String licenseState() {
        try {
            JSONObject o = new JSONObject();
            // All time fields use License.refNow, so remaining time is measured against that
            // reference and not the raw device clock.
            long now = License.refNow(act);
            o.put("deviceCode", License.deviceCode(act));
            o.put("type", License.type(act));
            o.put("code", License.savedCode(act));
            o.put("activated", License.isActivated(act));
            o.put("active", License.isActive(act));
            o.put("expiresAt", License.expiresAt(act));
            o.put("firstRun", License.firstRun(act));
            o.put("now", now);
            // مفيش فترة تجربة زمنية
            o.put("trialMs", 0L);
            // Remaining time is clamped at zero: expiresAt = now + 86400000 gives 86400000, and an
            // expiry in the past gives 0.
            o.put("trialLeftMs", Math.max(0L, License.expiresAt(act) - now));
            o.put("version", "3.8");
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    // يفعّل الكود ويرجّع نتيجة License.activate، أو '' لو حصل خطأ.
    @JavascriptInterface
    public String activate(String code) {
        // Passes License.activate's string result through; "" is returned only when it throws.
        try { return License.activate(act, code); }
        catch (Exception e) { return ""; }
    }

    /**
     * Returns a fixed string that does not depend on the "version" field in licenseState.
     */
    @JavascriptInterface
    public String version() { return "1.0"; }
}
