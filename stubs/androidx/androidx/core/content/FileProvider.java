/*
 * Stand-in for androidx.core.content.FileProvider, which cannot be fetched here (Google's Maven is
 * not reached). It has the one member Updates calls: getUriForFile maps a file under a path that
 * res/xml/update_files declares to content://<authority>/<name>/<relative path>, and refuses any
 * other file or an authority that no provider in the manifest holds.
 */
package androidx.core.content;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, FileProvider.class), PackageManager.GET_META_DATA);
            if (!authority.equals(info.authority)) throw new IllegalArgumentException(authority);
            String path = file.getCanonicalPath();
            try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(),
                    "android.support.FILE_PROVIDER_PATHS")) {
                for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
                    // Reads only cache-path entries, whereas the library's FileProvider also maps
                    // files-path, external-path and other root tags.
                    if (event != XmlResourceParser.START_TAG || !xml.getName().equals("cache-path")) continue;
                    String root = new File(context.getCacheDir(), xml.getAttributeValue(null, "path"))
                            .getCanonicalPath();
                    if (path.startsWith(root + File.separator)) return new Uri.Builder().scheme("content")
                            .authority(authority).appendPath(xml.getAttributeValue(null, "name"))
                            .appendEncodedPath(path.substring(root.length() + 1)).build();
                }
            }
        } catch (PackageManager.NameNotFoundException | IOException | org.xmlpull.v1.XmlPullParserException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    /**
     * Always the package-archive type here; the library derives the type from the file's
     * extension.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    /**
     * The library throws UnsupportedOperationException for insert and update instead of returning
     * null or 0.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
