/*
 * Serves the app page and stored images over HTTP on the loopback address only. start binds a free
 * port and runs an accept loop on its own thread, and each connection is handed to a new thread
 * that runs serve. serve reads the request head, chooses a body and writes one response, then
 * closes the socket. "/" returns index.html from the assets, /media/<name> returns
 * files/media/<name>, other paths give 404, and methods other than GET give 405. start must run
 * before baseUrl, and stop closes the socket, which ends the accept loop.
 */
package com.caldarel.daftaralmohami;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * سيرفر HTTP صغير على 127.0.0.1 بس: "/" بيرجّع الصفحة من الـassets، و media/<اسم> بيرجّع files/media/<اسم>.
 */
public class TinyServer {

    private final Context ctx;
    /**
     * This stays null until start(); baseUrl() and stop() both need it.
     */
    private ServerSocket ss;

    public TinyServer(Context c) { this.ctx = c.getApplicationContext(); }

    public void start() {
        try {
            ss = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) { throw new RuntimeException(e); }
        new Thread(new Runnable() { public void run() {
            // Once stop closes the socket, accept throws; the catch ignores it, and isClosed then
            // ends the loop.
            while (!ss.isClosed()) {
                try { final Socket s = ss.accept(); new Thread(new Runnable() { public void run() { serve(s); } }).start(); }
                catch (Exception e) { }
            }
        } }, "tiny-server").start();
    }

    public void stop() { try { ss.close(); } catch (Exception e) { } }

    public String baseUrl() { return "http://127.0.0.1:" + ss.getLocalPort() + "/"; }

    // طلب واحد: GET بس، ومفيش مسار فيه ".."
    private void serve(Socket s) {
        try {
            // A 10-second read timeout keeps a client that never finishes its head from holding
            // the thread; the timeout ends up in the silent catch.
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            // The head is read byte by byte until the blank line or the end of the stream, with
            // one char per byte; any request body is left unread.
            StringBuilder head = new StringBuilder(); int ch;
            while (head.indexOf("\r\n\r\n") < 0 && (ch = in.read()) >= 0) head.append((char) ch);
            // Splitting "GET /media/a.jpg HTTP/1.1" on spaces puts the method in req[0] and the
            // target in req[1].
            String[] req = head.toString().split(" ");
            OutputStream out = s.getOutputStream();
            if (req.length < 2 || !req[0].equals("GET")) { reply(out, 405, "text/plain", null); return; }
            // The query and fragment are cut off before decoding, so /media/a%20b.jpg?x=1 becomes
            // /media/a b.jpg.
            String path = URLDecoder.decode(req[1].replaceAll("[?#].*$", ""), "UTF-8");
            InputStream body = null; String type = "text/html; charset=utf-8";
            if (path.equals("/")) body = ctx.getAssets().open("index.html");
            else if (path.startsWith("/media/") && !path.contains("..")) {
                // substring(7) drops the 7 characters of "/media/", leaving the file name inside
                // files/media.
                File f = new File(new File(ctx.getFilesDir(), "media"), path.substring(7));
                // The type comes from the extension; an unknown one leaves type null, and the
                // reply then falls back to octet-stream.
                if (f.isFile()) { body = new FileInputStream(f); type = URLConnection.guessContentTypeFromName(f.getName()); }
            }
            reply(out, body == null ? 404 : 200, type == null ? "application/octet-stream" : type, body);
        } catch (Exception e) {
        } finally { try { s.close(); } catch (Exception e) { } }
    }

    private static void reply(OutputStream out, int code, String type, InputStream body) throws Exception {
        // The whole body is read into memory first so that Content-Length is exact; "Connection:
        // close" matches the socket being closed after this one response.
        byte[] data = body == null ? new byte[0] : readAll(body);
        String st = code == 200 ? "OK" : code == 404 ? "Not Found" : "Method Not Allowed";
        out.write(("HTTP/1.1 " + code + " " + st + "\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }

    private static byte[] readAll(InputStream is) throws Exception {
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[16384]; int n;
        // The input is closed even when a read fails, which also releases the asset or file stream
        // that serve opened.
        try { while ((n = is.read(b)) > 0) bo.write(b, 0, n); } finally { is.close(); }
        return bo.toByteArray();
    }
}
