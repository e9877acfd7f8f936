/*
 * Fetches update metadata and release packages over HTTPS on the network that
 * Account.physicalNetwork returns, and checks what arrives before it is handed on. latest() reads
 * a small JSON description into an UpdateSpec, or returns null when the server sends an empty
 * object. download() then fetches that spec's package into the cache's releases folder:
 * UpdateSpec.copyVerified checks the length and SHA-256 while copying, and verifyPackage checks
 * the finished archive against this app. The PackageInfo read at construction, with its signing
 * certificates, is the reference for the installed version code and for the signer comparison.
 */
package asia.ruselle.vpn;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class UpdateClient {
    private static final String ROOT = "https://updates.example/v1/android";
    private final Context app;
    /**
     * Read once with signing certificates, so installed() and the signer comparison in
     * verifyPackage reflect the app as it was when this client was built.
     */
    private final PackageInfo current;

    UpdateClient(Context context) {
        app = context.getApplicationContext();
        try {
            current = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        } catch (PackageManager.NameNotFoundException e) {
            // An app that cannot find its own package has no reference to compare against, so
            // construction fails outright rather than leaving current null.
            throw new IllegalStateException(e);
        }
    }

    long installed() {
        return current.getLongVersionCode();
    }

    private HttpsURLConnection open(String path) throws IOException {
        Network network = Account.physicalNetwork(
                app.getSystemService(ConnectivityManager.class));
        // Without a network from Account.physicalNetwork no request is made, and callers see the
        // same IOException as for any other transfer failure.
        if (network == null) throw new IOException();
        HttpsURLConnection connection = (HttpsURLConnection) network.openConnection(
                new URL(ROOT + path));
        connection.setConnectTimeout(6500);
        // An empty path is the metadata request and gets the short 6.5 s read timeout; package
        // downloads allow 20 s between reads.
        connection.setReadTimeout(path.isEmpty() ? 6500 : 20000);
        // Asking for an unencoded body keeps Content-Length equal to the package byte count that
        // download compares against spec.size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // With redirects off, a 3xx answer reaches the 200 check as a failure instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        return connection;
    }

    UpdateSpec latest() throws Exception {
        HttpsURLConnection connection = open("");
            try {
                if (connection.getResponseCode() != 200) throw new IOException();
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[2048];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Caps the metadata at 16 KiB: with 15,000 bytes held, a 2,048-byte read
                        // makes 17,048 > 16,384 and the request fails.
                        if (output.size() + read > 16 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                    JSONObject object = new JSONObject(new String(
                            output.toByteArray(), StandardCharsets.UTF_8));
                    // An empty JSON object means there is no release; missing or malformed fields
                    // throw from getInt/getString, and out-of-range values throw from the
                    // UpdateSpec constructor.
                    if (object.length() == 0) return null;
                    return new UpdateSpec(object.getInt("code"), object.getInt("minimum"),
                            object.getInt("size"), object.getString("name"),
                            object.getString("sha"), object.getString("notes"));
                }
            } finally {
                connection.disconnect();
            }
    }

    private void verifyPackage(File file, UpdateSpec spec) throws IOException {
        PackageInfo archive = app.getPackageManager().getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must carry this app's package name, exactly the expected version code and
        // name, a code above the installed one, and a single signer set equal to the installed
        // app's; any mismatch fails like a network error.
        if (archive == null
                || !current.packageName.equals(archive.packageName)
                || archive.getLongVersionCode() != spec.code
                || spec.code <= installed()
                || !spec.name.equals(archive.versionName)
                || archive.signingInfo == null
                || current.signingInfo == null
                || archive.signingInfo.hasMultipleSigners()
                || !Arrays.equals(current.signingInfo.getApkContentsSigners(),
                archive.signingInfo.getApkContentsSigners())) {
            throw new IOException();
        }
    }

    private File dir() {
        return new File(app.getCacheDir(), "releases");
    }

    void clean() {
        File[] files = dir().listFiles();
        // listFiles gives null when the folder does not exist, so there is nothing to remove.
        if (files == null) return;
        for (File file : files) {
            // Only plain files at the top level are removed; subfolders are left alone.
            if (file.isFile()) file.delete();
        }
    }

    File download(UpdateSpec spec, IntConsumer progress) throws Exception {
        if (!dir().isDirectory() && !dir().mkdirs()) throw new IOException();
        // Removes earlier partial and finished packages so only the one being fetched remains.
        clean();
        // Bytes land in a temporary .part file and take the final name, made from the expected
        // hash, only once fully copied and synced.
        File part = File.createTempFile("download-", ".part", dir());
        File target = new File(dir(), spec.sha + ".apk");
        try {
            HttpsURLConnection connection = open("/" + spec.sha + ".apk");
                try {
                    if (connection.getResponseCode() != 200
                            || connection.getContentLengthLong() != spec.size) {
                        throw new IOException();
                    }
                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(part)) {
                        spec.copyVerified(input, output, progress);
                        // Flushes the file to storage before the rename so the finished name never
                        // points at unwritten data.
                        output.getFD().sync();
                    }
                } finally {
                    connection.disconnect();
                }
                if (!part.renameTo(target)) throw new IOException();
                // The archive is checked after the rename, so a package that fails here is still
                // deleted by the catch below.
                verifyPackage(target, spec);
                return target;
        } catch (Exception e) {
            part.delete();
            target.delete();
            throw e;
        }
    }
}
