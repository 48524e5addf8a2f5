/*
 * Hosts the whole UI. On create it starts TinyServer, loads the server's base URL into a
 * JavaScript-enabled WebView, and registers a Bridge on it as "Android"; on destroy it stops the
 * server. Picks for the camera, the gallery and a backup file return through onActivityResult,
 * which branches on the request code. A picked image is imported through the bridge and its
 * relative path is passed to the page's onImagePicked. A backup zip is read and saved as the app
 * data, and then the page reloads.
 */
package com.caldarel.daftaralmohami;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;

import org.json.JSONObject;

/**
 * الشاشة الوحيدة: WebView بيعرض الصفحة من TinyServer، والـBridge متسجل عليه باسم Android.
 */
public class MainActivity extends Activity {

    /**
     * The backup picker started by the bridge's importBackup comes back with REQ_BACKUP (1003).
     */
    static final int REQ_CAMERA = 1001, REQ_GALLERY = 1002, REQ_BACKUP = 1003;

    private TinyServer server;
    private FrameLayout root;
    private WebView web;
    private Bridge bridge;
    /**
     * Kept from startCameraPick until the result arrives, because the camera result is read from
     * here and not from the returned intent.
     */
    private Uri camUri;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The server starts before loadUrl because baseUrl() reads the port that the socket bound.
        server = new TinyServer(this);
        server.start();
        root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        bridge = new Bridge(this, server);
        // The bridge is registered before loadUrl so that the page's script can call Android.* as
        // soon as it first loads.
        web.addJavascriptInterface(bridge, "Android");
        bridge.setWeb(web);
        web.loadUrl(server.baseUrl());
        // من أندرويد 13 الإشعارات محتاجة إذن وقت التشغيل
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
    }

    @Override protected void onDestroy() { server.stop(); super.onDestroy(); }

    public FrameLayout container() { return root; }
    public TinyServer server() { return server; }

    // الكاميرا بتكتب الصورة في ملف بتاعنا عن طريق FileProviderLite
    public void startCameraPick() {
        // The capture file name is fixed, so each new photo overwrites the previous capture.
        camUri = FileProviderLite.uriFor(this, new File(getFilesDir(), "camera.jpg"));
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
        // These grants let the camera app write to camera.jpg through FileProviderLite.
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(it, REQ_CAMERA);
    }

    public void startGalleryPick() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        startActivityForResult(it, REQ_GALLERY);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK) return;
        if (req == REQ_CAMERA || req == REQ_GALLERY) {
            // The camera path uses camUri, and the gallery uses the returned data's URI; if that
            // URI is null there is nothing to import.
            Uri uri = (req == REQ_CAMERA) ? camUri : (data == null ? null : data.getData());
            if (uri == null) return;
            String rel = bridge.importImage(uri, req == REQ_CAMERA ? "cam" : "gal");
            // JSONObject.quote turns rel into a JS string literal such as "media/cam_123.jpg"; the
            // callback runs only if the page defined it.
            web.evaluateJavascript("window.onImagePicked && window.onImagePicked(" + JSONObject.quote(rel) + ")", null);
        } else if (req == REQ_BACKUP && data != null) {
            // بيانات النسخة بتبقى هي بيانات التطبيق، والصفحة بتتحمل تاني عشان تعرضها
            String json = null;
            // If the read fails, json stays null and the case is handled like a zip with no data;
            // a false result from saveData also shows the toast.
            try { json = Bridge.readZip(this, data.getData()); } catch (Exception e) { }
            if (json != null && bridge.saveData(json)) web.reload();
            else bridge.toast("الملف مفيهوش بيانات");
        }
    }
}
