/*
 * Runs ImageLoader against the stub server under Robolectric. It checks the downscaling and that a
 * reused view is left without a stale image.
 */
package com.rallemex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@Test
	public void loadsImageNoLargerThanMaxSizeOnlyIntoViewStillWaitingForIt() throws Exception {
		HttpServer server = FeedServer.start();
		Application app = RuntimeEnvironment.getApplication();
		ImageLoader loader = new ImageLoader(app);
		try {
			loader.setImageMaxSize(50);
			ImageView view = new ImageView(app);
			ImageView recycled = new ImageView(app);
			String url = FeedServer.address(server) + "photo.png";
			loader.LoadImage(url, view);
			loader.LoadImage(url, recycled);
			// The last call points the recycled view at an empty URL. The worker then either skips
			// the view or posts a bitmap that fails the URL check, so it stays empty either way.
			loader.LoadImage("", recycled);
			// Polls for up to 5 seconds, idling the main looper each time so the worker's posted
			// task runs.
			for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertTrue(bitmap.getWidth() > 0 && bitmap.getWidth() <= 50 && bitmap.getHeight() <= 50);
			assertNull(recycled.getDrawable());
		} finally {
			loader.stopThread();
			server.stop(0);
		}
	}
}
