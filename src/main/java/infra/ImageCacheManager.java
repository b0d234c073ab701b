/*
 * Keeps bitmaps in a process-wide static cache bounded by byte size, with each bitmap counted as
 * row bytes times height. Adding one past MAX_SIZE evicts keys from the oldest end of recentKeys.
 * A successful lookup moves its key to the newest end, so eviction follows least recent use.
 */
package infra;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.LinkedList;

public class ImageCacheManager {
    public static final int MAX_SIZE = 5000000;
    private static Hashtable<String, Bitmap> hCache = new Hashtable<String, Bitmap>();
    private static int cacheSize = 0;
    private static LinkedList<String> recentKeys = new LinkedList<String>();

    public static void addNewBitmap(String key, Bitmap res) {

        // An existing key returns at once, leaving its bitmap and its place in recency order
        // unchanged.
        if (hCache.get(key) != null) {
            return;
        }
        int size = res.getRowBytes() * res.getHeight();
        hCache.put(key, res);
        recentKeys.add(key);
        cacheSize += size;
        // Clean to MaxSize.
        while (cacheSize > MAX_SIZE) {
            String oldestKey = recentKeys.poll();
            if (hCache.get(oldestKey) != null) {
                Bitmap deletedBm = hCache.remove(oldestKey);
                int bmSize = deletedBm.getRowBytes() * deletedBm.getHeight();
                cacheSize -= bmSize;
            }
        }
    }

    public static Bitmap getBitmapImage(String key) {
        Bitmap res = hCache.get(key);

        // Move it from the oldest to the newest end of the key list.
        if (res != null && recentKeys.remove(key)) {
            recentKeys.add(key);
        }

        return res;
    }

    public static void clearAllBitmaps() {

        for (int i = 0; i < recentKeys.size(); i++) {
            String key = recentKeys.poll();
            Bitmap removedBitmap = hCache.get(key);
            hCache.remove(key);
        }
        recentKeys.clear();
        hCache.clear();
        cacheSize = 0;
    }
}
