/*
 * Shows remote images in ImageView rows that get reused. LoadImage runs on the UI thread: it
 * records the URL each view now wants in waiting and queues the view. The worker thread started in
 * the constructor takes views off the queue and reads the URL they want at that moment. It then
 * downloads and caches the bitmap and posts it back through the main-looper handler. Both the
 * worker and the posted task read waiting again, so a view reassigned in the meantime never gets a
 * stale image.
 */
package com.rallemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads images on one background thread, decodes them no larger than the max size and keeps them
 * in a memory cache. A bitmap is set on a view only while that view still waits for its URL.
 */
public class ImageLoader {
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let views that nothing else references drop out of the map. The value is the URL
	 * the view wants now, and each LoadImage overwrites it.
	 */
	private final Map<ImageView, String> waiting = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final LinkedBlockingQueue<ImageView> queue = new LinkedBlockingQueue<>();
	private final Handler uiHandler;
	private final Thread thread;
	/**
	 * Volatile because the worker reads it while the UI thread may set it. The default means no
	 * downscaling.
	 */
	private volatile int imageMaxSize = Integer.MAX_VALUE;

	public ImageLoader(Context context) {
		uiHandler = new Handler(context.getMainLooper());
		// Daemon, so the worker never keeps the process alive. It runs until stopThread interrupts
		// it while it waits in take.
		thread = new Thread(this::loadQueuedImages, "ImageLoader");
		thread.setDaemon(true);
		thread.start();
	}

	public void setImageMaxSize(int maxSize) {
		imageMaxSize = maxSize;
	}

	/**
	 * Shows the cached bitmap, or none until the download is done. A null or empty URL loads
	 * nothing.
	 */
	public void LoadImage(String url, ImageView imageView) {
		// Recorded before the cache check, so an empty URL also cancels whatever the worker would
		// still deliver to this view.
		waiting.put(imageView, url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
		} else {
			imageView.setImageDrawable(null);
			if (url != null && url.length() > 0) {
				queue.add(imageView);
			}
		}
	}

	public void stopThread() {
		thread.interrupt();
	}

	private void loadQueuedImages() {
		while (true) {
			final ImageView view;
			try {
				view = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			// The URL is read now, not when the view was queued. A view queued twice for the same
			// URL is therefore downloaded once and found in the cache the second time.
			final String url = waiting.get(view);
			if (url == null || url.length() == 0) {
				continue;
			}
			Bitmap bitmap = cache.get(url);
			if (bitmap == null) {
				bitmap = download(url);
				if (bitmap == null) {
					continue;
				}
				cache.put(url, bitmap);
			}
			final Bitmap result = bitmap;
			uiHandler.post(() -> {
				// Checked again on the UI thread, because the view may have been given another URL
				// while the download ran.
				if (url.equals(waiting.get(view))) {
					view.setImageBitmap(result);
				}
			});
		}
	}

	private Bitmap download(String url) {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. With a max of 50 and a 180-pixel
			// image: 180 > 50 gives 2, 180 > 100 gives 4, and 180 > 200 stops, so about 45 pixels
			// are decoded. The long product avoids overflow at the Integer.MAX_VALUE default.
			while (Math.max(options.outWidth, options.outHeight) > (long) imageMaxSize * options.inSampleSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// decodeByteArray returns null for bytes it can't decode, and the worker then caches
			// nothing.
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		}
	}
}
