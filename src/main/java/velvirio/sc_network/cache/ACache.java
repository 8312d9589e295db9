/*
 * Persists small strings as files in an ACache folder inside the app's cache directory, each named
 * after the hash code of its key. get builds an instance over that folder, put overwrites the file
 * with the value's UTF-8 bytes, getAsString reads it all back and remove deletes it. Failures are
 * logged and swallowed: put gives the caller no error, and getAsString answers null just as for a
 * missing key.
 */
package velvirio.sc_network.cache;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import velvirio.cn.sc_base.SCLog;

/**
 * Small string store: one file a key under the app's cache dir, so a value outlives the instance
 * that put it.
 */
public class ACache {
    private static final String TAG = "ACache";
    private final File mDir;

    private ACache(File dir) {
        mDir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), "ACache");
        // mkdirs returns false when the folder already exists, the usual case after the first
        // call; its result is not checked.
        dir.mkdirs();
        return new ACache(dir);
    }

    public void put(String key, String value) {
        OutputStream out = null;
        try {
            // FileOutputStream truncates the file, so put replaces any earlier value for the key.
            out = new FileOutputStream(file(key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            SCLog.e(TAG, "put " + key + ": " + e);
        } finally {
            close(out);
        }
    }

    /**
     * The stored text, or null when the key has none.
     */
    public String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 1024-byte chunks until read returns -1, so values of any length are
            // collected.
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                bytes.write(buf, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            SCLog.e(TAG, "get " + key + ": " + e);
            return null;
        } finally {
            close(in);
        }
    }

    public void remove(String key) {
        file(key).delete();
    }

    private File file(String key) {
        // String.hashCode is fixed by the Java language spec, so the same key maps to the same
        // file on every run; a null key throws here.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    /**
     * Close errors are ignored so they cannot replace the result or the error already logged.
     */
    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }
}
