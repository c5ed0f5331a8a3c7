/*
 * Makes no assertions. It points the app at a stub server on port 8000, which must already be
 * running, and selects each tab in turn. For each tab it waits about 2 seconds while idling the
 * main looper so feeds and images arrive. It then prints the visible text of that tab's fragment
 * and saves a screenshot. Native graphics mode makes the drawn PNGs hold real pixels.
 */
package com.rallemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Example run, doing the host's part: starts the app against the stub feed server
 * (python3 -m http.server 8000 --directory stubs/feeds), then prints what each tab shows and
 * writes a PNG of the screen to target/tab-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("feed_base_url", "http://localhost:8000/").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar actionBar = activity.getActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			actionBar.selectTab(actionBar.getTabAt(i));
			for (int wait = 0; wait < 40; wait++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("== " + actionBar.getTabAt(i).getText());
			printTexts(activity.getSupportFragmentManager().getFragments().get(i).getView());
			View screen = activity.getWindow().getDecorView();
			// Sized from the decor view, which has real dimensions once setup has laid the window
			// out.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The target directory has to exist already, since FileOutputStream doesn't create it.
			try (FileOutputStream out = new FileOutputStream("target/tab-" + i + ".png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static void printTexts(View view) {
		// Walks the view tree depth first, so texts print in layout order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			System.out.println(((TextView) view).getText());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
