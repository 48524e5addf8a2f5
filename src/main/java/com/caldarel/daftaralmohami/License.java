package com.caldarel.daftaralmohami;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * حالة الرخصة محفوظة في SharedPreferences؛ التفعيل قرار سيرفر الرخص وحده.
 */
public class License {

    private static final String LICENSE_URL = "https://license-host.example/activate";

    private static SharedPreferences p(Context c) { return c.getSharedPreferences("license", Context.MODE_PRIVATE); }

    // كود قصير ثابت طول ما التطبيق متسطب
    public static String deviceCode(Context c) {
        String d = p(c).getString("device", "");
        if (d.isEmpty()) {
            d = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase(Locale.US);
            p(c).edit().putString("device", d).apply();
        }
        return d;
    }

    public static String type(Context c) { return p(c).getString("type", ""); }
    public static String savedCode(Context c) { return p(c).getString("code", ""); }
    public static boolean isActivated(Context c) { return savedCode(c).length() > 0; }
    public static long expiresAt(Context c) { return p(c).getLong("expiresAt", 0L); }
    public static boolean isActive(Context c) { return isActivated(c) && refNow(c) < expiresAt(c); }

    // وقت أول تشغيل، بيتحفظ مرة واحدة
    public static long firstRun(Context c) {
        if (!p(c).contains("firstRun")) p(c).edit().putLong("firstRun", System.currentTimeMillis()).apply();
        return p(c).getLong("firstRun", 0L);
    }

    // ساعة الجهاز، بس عمرها ما ترجع قبل أحدث وقت اتشاف، فترجيع الساعة مش بيكسب حاجة
    public static long refNow(Context c) {
        long now = Math.max(System.currentTimeMillis(), p(c).getLong("seen", 0L));
        p(c).edit().putLong("seen", now).apply();
        return now;
    }

    // بيسأل سيرفر الرخص بكود الجهاز والكود؛ النوع والانتهاء والكود بيتحفظوا بس لو السيرفر قبل
    public static String activate(Context c, String code) throws Exception {
        String cd = code == null ? "" : code.trim();
        Bridge.Resp r = Bridge.httpGetResp(LICENSE_URL + "?device=" + URLEncoder.encode(deviceCode(c), "UTF-8")
                + "&code=" + URLEncoder.encode(cd, "UTF-8"));
        if (r.code == 0) return "مفيش اتصال بسيرفر الرخص: " + r.err;
        JSONObject o;
        try { o = new JSONObject(r.body); } catch (Exception e) { return "رد غير مفهوم من السيرفر (HTTP " + r.code + ")"; }
        if (r.code != 200 || !o.optBoolean("ok")) return o.optString("reason", "الكود مرفوض");
        p(c).edit().putString("type", o.optString("type")).putLong("expiresAt", o.optLong("expiresAt")).putString("code", cd).apply();
        return "ok";
    }
}
