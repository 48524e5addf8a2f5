/*
 * بديل (stand-in) للسيرفرات البعيدة على الجهاز ده بس، مش الخدمات الحقيقية:
 * - مصادر القائمة المقفولة: أي مسار بيتقرا كملف من الفولدر المدّي (صفحة تيليجراف، رد الـAPI، blocked.json)؛ ملف مش موجود = 404.
 * - سيرفر الرخص (/activate): بيرفض كل تفعيل دايماً.
 * التشغيل: java stubs/RemoteStub.java <فولدر> <بورت>  (بورت 0 = أي بورت فاضي، وبيتطبع في أول سطر)
 * والتطبيق بيتوجه له بالإعداد -Ddaftar.remote=http://127.0.0.1:<بورت>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class RemoteStub {
    public static void main(String[] a) throws Exception {
        File dir = new File(a[0]).getCanonicalFile();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", a.length > 1 ? Integer.parseInt(a[1]) : 0), 0);
        s.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            File f = new File(dir, path).getCanonicalFile();
            if (path.equals("/activate")) send(ex, 200, "{\"ok\":false,\"reason\":\"الكود غير صحيح\"}".getBytes("UTF-8"));
            else if (f.isFile() && f.toPath().startsWith(dir.toPath())) send(ex, 200, Files.readAllBytes(f.toPath()));
            else send(ex, 404, "not found".getBytes());
        });
        s.start();
        System.out.println(s.getAddress().getPort());
    }

    static void send(HttpExchange ex, int code, byte[] b) throws java.io.IOException {
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
