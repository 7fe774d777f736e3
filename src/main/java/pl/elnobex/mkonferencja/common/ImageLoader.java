package pl.elnobex.mkonferencja.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.WeakHashMap;

/**
 * Loads images over HTTP into ImageViews. Decoded bitmaps are kept in a memory cache (an eighth of
 * the heap) by URL; answers are delivered on the main thread, and the display methods are called
 * on the main thread too.
 */
public class ImageLoader {

    /**
     * Called on the main thread when a load ends: loaded is true with the bitmap (already shown in
     * imageView, which may be null), false with a null bitmap when there is no URL or the load
     * failed. Not called for a view that meanwhile asked for another URL.
     */
    public interface ImageCallback {
        void onBitmapReady(ImageView imageView, Bitmap bitmap, boolean loaded);
    }

    // Larger images are decoded scaled down to fit this size.
    private static final int MAX_SIZE = 1280;
    private static final int FADE_IN_MS = 300;

    private static RequestQueue queue;
    private static LruCache<String, Bitmap> cache;
    // The URL each view waits for; an answer for an older URL is not shown in the view.
    private static final WeakHashMap<ImageView, String> pending = new WeakHashMap<>();

    public static synchronized void init(Context context) {
        if (queue == null) {
            queue = Volley.newRequestQueue(context.getApplicationContext(), new OkHttpStack());
            int cacheSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
            cache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
        }
    }

    public static Bitmap getCachedBitmap(String url) {
        if (url == null || cache == null) {
            return null;
        }
        return cache.get(url);
    }

    public static void display(ImageView imageView, String url) {
        displayWithFlagAndListener(imageView, url, false, null);
    }

    public static void displayWithFlag(ImageView imageView, String url, boolean fadeIn) {
        displayWithFlagAndListener(imageView, url, fadeIn, null);
    }

    public static void displayWithListener(ImageView imageView, String url, ImageCallback callback) {
        displayWithFlagAndListener(imageView, url, false, callback);
    }

    /**
     * Shows the image of url in imageView (null: only load it for the callback). With fadeIn the
     * image fades in when it comes from the network.
     */
    public static void displayWithFlagAndListener(final ImageView imageView, final String url, final boolean fadeIn,
                                                  final ImageCallback callback) {
        if (imageView != null) {
            pending.remove(imageView);
        }
        if (url == null || url.length() == 0) {
            deliver(imageView, null, callback);
            return;
        }

        Bitmap cached = getCachedBitmap(url);
        if (cached != null) {
            if (imageView != null) {
                imageView.setImageBitmap(cached);
            }
            deliver(imageView, cached, callback);
            return;
        }

        if (queue == null) {
            if (imageView == null) {
                deliver(null, null, callback);
                return;
            }
            init(imageView.getContext());
        }

        if (imageView != null) {
            pending.put(imageView, url);
        }
        queue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                cache.put(url, bitmap);
                if (imageView != null) {
                    if (!url.equals(pending.get(imageView))) {
                        return;
                    }
                    pending.remove(imageView);
                    imageView.setImageBitmap(bitmap);
                    if (fadeIn) {
                        imageView.setAlpha(0f);
                        imageView.animate().alpha(1f).setDuration(FADE_IN_MS);
                    }
                }
                deliver(imageView, bitmap, callback);
            }
        }, MAX_SIZE, MAX_SIZE, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (imageView != null) {
                            if (!url.equals(pending.get(imageView))) {
                                return;
                            }
                            pending.remove(imageView);
                        }
                        deliver(imageView, null, callback);
                    }
                }));
    }

    private static void deliver(ImageView imageView, Bitmap bitmap, ImageCallback callback) {
        if (callback != null) {
            callback.onBitmapReady(imageView, bitmap, bitmap != null);
        }
    }
}
