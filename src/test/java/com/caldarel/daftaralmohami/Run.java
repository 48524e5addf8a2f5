package com.caldarel.daftaralmohami;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * تشغيل التطبيق هنا (Robolectric هو المضيف): بيبدأ MainActivity ويطبع اللي بتعرضه — الصفحة زي ما TinyServer
 * بيقدمها، وlicenseState()، ولو الإعداد daftar.remote متحدد: القائمة المقفولة ورد سيرفر الرخص على كود تجربة.
 * مش من الاختبارات (اسمه مش *Test)؛ بيشتغل بـ mvn test -Dtest=Run
 */
@RunWith(RobolectricTestRunner.class)
public class Run {
    @Test public void run() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) act.container().getChildAt(0);
        Bridge br = (Bridge) shadowOf(web).getJavascriptInterface("Android");
        System.out.println("الصفحة من " + shadowOf(web).getLastLoadedUrl() + ":\n" + new String(AppTest.get(act.server().baseUrl()), "UTF-8"));
        System.out.println("licenseState() = " + br.licenseState());
        if (System.getProperty("daftar.remote") == null) return;
        br.fetchBlocked("onBlockedList");
        System.out.println("fetchBlocked → " + AppTest.awaitJs(web));
        System.out.println("activate(\"TEST-CODE\") = " + br.activate("TEST-CODE"));
        System.out.println("licenseState() = " + br.licenseState());
    }
}
