package com.caldarel.daftaralmohami;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * بيدّي التطبيقات التانية (الكاميرا، برامج المشاركة) ملفات من files عن طريق content:// URI.
 */
public class FileProviderLite extends ContentProvider {

    // content://<الباكدج>.files/<المسار جوه files>
    public static Uri uriFor(Context c, File f) {
        // The URI path is the absolute path with the files-directory prefix cut off, so f must lie
        // under getFilesDir(); for example, files/docs/b.zip gives /docs/b.zip.
        String root = c.getFilesDir().getAbsolutePath(), p = f.getAbsolutePath();
        // Uri.encode keeps '/' so each directory stays its own segment, while spaces and Arabic
        // letters are percent-encoded; encodedPath stores this without encoding it again.
        return new Uri.Builder().scheme("content").authority(c.getPackageName() + ".files")
                .encodedPath(Uri.encode(p.substring(root.length()), "/")).build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String p = uri.getPath();
        // Any path containing "..", such as docs/../daftar-data.json, is refused before it is
        // joined to the files directory.
        if (p == null || p.contains("..")) throw new FileNotFoundException("مسار مرفوض");
        return new File(getContext().getFilesDir(), p);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "r" or "w", into open flags; the
        // camera writes its photo through this call.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) {
        // The type is guessed from the extension of the last segment, so a .zip file gives
        // application/zip; a null guess falls back to octet-stream.
        String t = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return t == null ? "application/octet-stream" : t;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
