/*
 * Stores bitmaps as compressed JPEG entries in a size-bounded DiskLruCache under a datloc folder
 * in the app's cache directory. The cache opens on a background AsyncTask; one lock guards the
 * cache and the initializing flag, so get blocks until opening has finished, while put drops
 * writes made before then. Callers choose the keys, and sha256Hex turns any string into a
 * fixed-length hex key.
 */
package com.example.max.datloc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class ImageDiskCache {

    interface CacheReadyListener {
        void onCacheReady();
    }

    /**
     * Stays null if opening fails; put then stores nothing and get returns null.
     */
    private DiskLruCache diskCache;

    private final Object lock = new Object();
    /**
     * True until openCache finishes, whether it succeeded or not; get waits on lock while it
     * holds.
     */
    private boolean initializing = true;

    private CacheReadyListener listener;

    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private static int bufferSize = 8 * 1024; // 8kb buffer size
    private static long diskCacheSize = 10 * 1024 * 1024; // 10mb on disk
    private int quality = 70;

    ImageDiskCache(Context context, CacheReadyListener cacheListener) {
        this.listener = cacheListener;
        File cacheDir;

        // The external cache is used when storage is mounted or built in, the internal cache
        // otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        String cacheDirStr = cacheDir.getPath();
        String diskCacheNamespace = "datloc";

        File diskCacheDir  = new File(cacheDirStr + File.separator + diskCacheNamespace);
        OpenCacheTask task = new OpenCacheTask();
        task.execute(diskCacheDir);
    }

    private Void openCache(File... params) {
        synchronized (lock) {
            File dir = params[0];
            try {
                // App version 1 and one value per entry, so each entry's data sits at index 0;
                // past 10 MB the cache drops least recently used entries.
                diskCache = DiskLruCache.open(dir, 1, 1, diskCacheSize);
            } catch (Exception ignored) { }
            initializing = false;
            // Wakes every get blocked in the wait loop; onCacheReady then runs on the AsyncTask's
            // worker thread while the lock is still held.
            lock.notifyAll();
            listener.onCacheReady();
            return null;
        }
    }

    private boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor snapshot) throws IOException {
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(snapshot.newOutputStream(0), bufferSize);
            // Returns compress's result, false when the bitmap could not be encoded; the stream is
            // closed either way.
            return bitmap.compress(compressFormat, quality, os);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    public void put(String key, Bitmap data) {
        synchronized (lock) {
            // Existing keys are not overwritten, and before the cache has opened the call returns
            // without storing.
            if(diskCache == null || contains(key)) {
                return;
            }
            DiskLruCache.Editor editor = null;
            try {
                editor = diskCache.edit(key);
                // edit gives null while another edit of the same key is open.
                if (editor == null) {
                    return;
                }

                if(writeBitmap(data, editor)) {
                    diskCache.flush();
                    // finish the edit; an entry written with errors is removed again
                    editor.commit();
                } else {
                    editor.abort();
                }
            } catch (Exception ex) {
                // Abort releases the entry after a failed write; a failure of abort itself is
                // ignored so it does not escape put.
                try {
                    if (editor != null) {
                        editor.abort();
                    }
                } catch (Exception ignored) { }
            }
        }
    }

    public static String sha256Hex(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(str.getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                // The mask turns the signed byte into 0 to 255: byte -1 becomes "ff", and 10
                // becomes "a", padded to "0a", so the 32-byte hash always yields 64 hex
                // characters.
                String h = Integer.toHexString(0xff & hash[i]);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Not synchronized itself; put calls it under the lock after checking that the cache is open.
     * The snapshot is closed so its streams are released.
     */
    public boolean contains(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            try {
                snapshot = diskCache.get(key);
                if (snapshot != null) {
                    contained = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return contained;
    }

    /**
     * Returns null on a miss, an entry that cannot be decoded, or a read error.
     */
    private Bitmap readBitmap(String key) {
        DiskLruCache.Snapshot snapshot = null;
        Bitmap bitmap = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            InputStream in = snapshot.getInputStream(0);
            if(in != null) {
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in, bufferSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    public Bitmap get(String key) {
        synchronized (lock) {
            // The loop survives spurious wakeups, and an interrupt is swallowed so the wait goes
            // on; called on the main thread, this blocks it until opening ends.
            while (initializing) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) { }
            }
            if(diskCache != null) {
                return readBitmap(key);
            } else {
                return null;
            }
        }
    }

    /**
     * An inner class so the worker thread can call openCache on this instance.
     */
    final class OpenCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            return openCache(params);
        }
    }
}
