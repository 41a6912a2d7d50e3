/*
 * Downloads image URLs over HTTP in chunks of up to ten and decodes each one downsampled toward a
 * target width and height. Each bitmap is stored in an ImageDiskCache keyed by the SHA-256 hex of
 * its URL, and URLs already cached are skipped. downloadBatch starts a chunk, and each
 * DownloadCallback reports to loadResult. Once every URL of the chunk has answered, loadResult
 * starts the uncached rest or calls processNextQueue. That reports the finished queue through
 * onQueueReady and takes the next from pendingQueues. idle is false while work is in flight and
 * true once no queue waits.
 */
package com.example.max.datloc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ImageDownloader implements ImageDiskCache.CacheReadyListener {
    /**
     * At most this many requests are enqueued at once; the uncached URLs beyond it wait in
     * restUrls for the next chunk.
     */
    private final int chunkSize = 10;
    private DownloadQueueListener callback;
    /**
     * The whole queue as passed in, handed to onQueueReady when done, including URLs that were
     * skipped as cached or that failed.
     */
    ArrayList<String> currentQueue;
    int height;
    boolean idle = true;
    ImageDiskCache cache;
    ArrayList<String> downloadedUrls;
    // per requested URL: -1 pending, 0 failed, 1 loaded
    ArrayList<Integer> loadStatus;
    /**
     * Queues waiting their turn, taken in first-in order from index 0 by processNextQueue.
     */
    ArrayList<ArrayList<String>> pendingQueues;
    ArrayList<String> restUrls;
    int width;

    final class DownloadCallback implements Callback {
        /**
         * Position of this request's URL in downloadedUrls and loadStatus, which stay unchanged
         * until every request of the chunk has answered.
         */
        private int index;

        public DownloadCallback(int index) {
            this.index = index;
        }

        @Override
        public final void onFailure(Request request, IOException e) {
            ImageDownloader.this.loadResult(this.index, false, null);
        }

        @Override
        public final void onResponse(Response response) {
            try {
                // A null bitmap and any exception are both reported as a failure for this index.
                Bitmap bitmap = ImageDownloader.decodeStream(response.body().byteStream(), ImageDownloader.this.width, ImageDownloader.this.height);
                if (bitmap == null) {
                    ImageDownloader.this.loadResult(this.index, false, null);
                } else {
                    ImageDownloader.this.loadResult(this.index, true, bitmap);
                }
            } catch (Exception e) {
                ImageDownloader.this.loadResult(this.index, false, null);
            }
        }
    }

    interface DownloadQueueListener {
        void onQueueEmpty();

        void onQueueReady(ArrayList<String> arrayList);
    }

    ImageDownloader(Context context, DownloadQueueListener cb, int width, int height) {
        this.callback = cb;
        this.cache = new ImageDiskCache(context, this);
        this.pendingQueues = new ArrayList();
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the largest power of two at which both halved dimensions still reach the request.
     * For a 4000x3000 image and a 500x500 request, the halves are 2000x1500: 1 becomes 2, 2
     * becomes 4, and at 4 the height 375 falls below 500, so it returns 4 and the image decodes at
     * 1000x750. An image no larger than the request in both dimensions gets 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Reads the whole stream into memory, then decodes twice: once for bounds only to learn the
     * size, then for pixels with the computed sample size. The buffer grows to twice the needed
     * length when full, so the first 1024-byte read makes it 2048. Returns null on any exception,
     * or whatever BitmapFactory returns when it cannot decode the bytes.
     */
    static Bitmap decodeStream(InputStream stream, int reqWidth, int reqHeight) {
        int i = 0;
        byte[] data = new byte[0];
        byte[] tmp = new byte[1024];

        try {
            while (true) {
                int len = stream.read(tmp);
                // read returns -1 at end of stream; a read of 0 bytes is skipped without copying.
                if (len < 0) {
                    break;
                }
                if (len != 0) {
                    if (i + len > data.length) {
                        byte[] newbuf = new byte[(i + len) * 2];
                        System.arraycopy(data, 0, newbuf, 0, i);
                        data = newbuf;
                    }
                    System.arraycopy(tmp, 0, data, i, len);
                    i += len;
                }
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
            // are allocated.
            BitmapFactory.decodeByteArray(data, 0, i, options);
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(data, 0, i, options);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records one URL's outcome, caches a successful bitmap under the SHA-256 hex of its URL, and
     * moves on once no status is still -1. Synchronized with downloadBatch: the answers of a chunk
     * arrive on the HTTP client's threads, and only one of them may find the chunk done.
     */
    final synchronized void loadResult(int index, boolean result, Bitmap bitmap) {
        boolean downloadOver = true;
        // An index outside either list changes no status but still goes on to the completion
        // check.
        if (index >= 0 && index < this.downloadedUrls.size() && index < this.loadStatus.size()) {
            if (result) {
                String img_url = this.downloadedUrls.get(index);
                if (!img_url.equals("")) {
                    this.cache.put(ImageDiskCache.sha256Hex(img_url), bitmap);
                }
            }
            this.loadStatus.set(index, result ? 1 : 0);
        }

        int i = 0;
        while (i < this.loadStatus.size()) {
            // Statuses [1,0,-1] give false and [1,0,0] give true: failed URLs count as answered
            // and are not retried.
            downloadOver = downloadOver && this.loadStatus.get(i).intValue() != -1;
            i++;
        }
        // once the whole chunk has answered, continue with the rest or the next queue
        if (downloadOver) {
            if (this.restUrls.size() > 0) {
                downloadBatch(this.restUrls);
            } else {
                processNextQueue();
            }
        }
    }

    /**
     * Stores urls as the queue to report once finished, then starts its first chunk.
     */
    private void queueDownload(ArrayList<String> urls) {
        this.currentQueue = urls;
        downloadBatch(urls);
    }

    @Override
    public final void onCacheReady() {
        this.callback.onQueueEmpty();
    }

    // requests the first 10 uncached URLs now and keeps the uncached rest for the next chunk
    final synchronized void downloadBatch(ArrayList<String> urls) {
        // The loop repeats only when a chunk has nothing left to fetch but later URLs remain. With
        // 25 URLs whose first 10 are cached, downloadedUrls ends up empty and restUrls holds up to
        // 15, which become the next pass. An empty list skips the loop, so nothing is requested
        // and onQueueReady is not called.
        while (urls.size() != 0) {
            this.idle = false;
            // Fresh lists for every chunk, so the indexes given to DownloadCallback point into
            // this chunk's lists only.
            this.downloadedUrls = new ArrayList();
            this.restUrls = new ArrayList();
            this.loadStatus = new ArrayList();
            int i = 0;
            while (i < urls.size()) {
                if (i >= chunkSize) {
                    if (!this.cache.contains(ImageDiskCache.sha256Hex(urls.get(i)))) {
                        this.restUrls.add(urls.get(i));
                    }
                } else if (!this.cache.contains(ImageDiskCache.sha256Hex(urls.get(i)))) {
                    this.downloadedUrls.add(urls.get(i));
                    this.loadStatus.add(Integer.valueOf(-1));
                }
                i++;
            }
            if (this.downloadedUrls.size() != 0) {
                for (int i2 = 0; i2 < this.downloadedUrls.size(); i2++) {
                    // enqueue returns at once and runs DownloadCallback on the shared client's own
                    // threads; the method then returns, and loadResult carries on as the answers
                    // arrive.
                    LoginActivity.httpClient.newCall(new Request.Builder().url(this.downloadedUrls.get(i2)).build()).enqueue(new DownloadCallback(i2));
                }
                return;
            } else if (this.restUrls.size() > 0) {
                urls = this.restUrls;
            } else {
                processNextQueue();
                return;
            }
        }
    }

    /**
     * Reports the finished queue first, then starts the oldest waiting queue, or marks the
     * downloader idle when none waits.
     */
    final void processNextQueue() {
        this.callback.onQueueReady(this.currentQueue);
        if (this.pendingQueues.size() > 0) {
            ArrayList<String> next = this.pendingQueues.get(0);
            this.pendingQueues.remove(0);
            queueDownload(next);
            return;
        }
        this.idle = true;
    }
}
