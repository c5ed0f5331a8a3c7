/*
 * Drives MainActivity under Robolectric against the stub feed server. launch points the feed
 * setting at the server and waits for the lists. The tests then pick tabs, build rows straight
 * from the adapters, tap by flat position and inspect the fragment that opens. Pushes go through
 * MyFirebaseMessagingService, and the rebroadcast is read back from the application's sent
 * broadcasts.
 */
package com.rallemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.rallemex.ListFragment.BcpsEnumType;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private HttpServer server;
	private MainActivity activity;

	@Before
	public void startFeedServer() throws Exception {
		server = FeedServer.start();
	}

	@After
	public void stopFeedServer() {
		server.stop(0);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 tries of 25 ms, about 5 seconds in all. Each try idles the main looper, so
		// posted UI work runs before the condition is read again.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Starts the app with the feed setting pointing at the test server, and waits for the feeds. */
	private void launch() throws Exception {
		// commit, not apply, so the setting is written before onCreate reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("feed_base_url", FeedServer.address(server)).commit();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Spotlight is the last feed handed to updateUI, so once its adapter is set all three
		// lists are filled.
		waitFor(() -> expandableList(BcpsEnumType.SPOTLIGHT).getExpandableListAdapter() != null);
	}

	private ExpandableListView expandableList(BcpsEnumType feedType) {
		// getFragments lists the tab fragments in the order onCreate added them, so the ordinal is
		// the index.
		return activity.getSupportFragmentManager().getFragments().get(feedType.ordinal())
				.getView().findViewById(R.id.exp_list);
	}

	/** Selects the tab, as a tap on it would, and returns its list. */
	private ExpandableListView showTab(BcpsEnumType feedType) {
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(feedType.ordinal()));
		// Idling 100 ms runs the transactions that show the new tab and hide the old one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return expandableList(feedType);
	}

	/** Taps the list's row at this flat position, as a finger would. */
	private static void tap(ExpandableListView list, int position) {
		// getChildAt counts from the first visible row, so the flat position is shifted by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		// A down and an up at the row's centre, 50 ms apart, make a click on that row.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The WebView of the article opened over the tabs. */
	private ShadowWebView openedWebView() {
		List<androidx.fragment.app.Fragment> fragments = activity.getSupportFragmentManager().getFragments();
		// Four tab fragments plus the opened article, which show added last.
		assertEquals(5, fragments.size());
		return shadowOf((WebView) fragments.get(4).getView());
	}

	private static View row(ExpandableListView list, int group, int child) {
		// Built straight from the adapter, so the row need not be on screen.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void newsTabShowsHeadlinesWithShortDatesAndTapOpensDetail() throws Exception {
		launch();
		ExpandableListView list = showTab(BcpsEnumType.NEWS);

		assertEquals(1, list.getHeaderViewsCount());
		View row = row(list, 0, 0);
		assertEquals("03/03/26", text(row, R.id.child_date));
		assertEquals("Board approves next year's school calendar", text(row, R.id.child_hl));
		assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));

		// Flat position 2 is the first news row: the header takes 0 and the first group takes 1.
		tap(list, 2);
		String detail = openedWebView().getLastLoadDataWithBaseURL().data;
		assertTrue(detail.contains("News Release") && detail.contains("Board approves next year&#39;s school calendar"));
		assertTrue(detail.contains("The board of education approved the calendar on Tuesday."));
		// Back pops the article's entry, which removes it and shows the list again.
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
		assertTrue(list.isShown());
	}

	@Test
	public void calendarTabGreysNormalStatusAndTapOpensLink() throws Exception {
		launch();
		ExpandableListView list = showTab(BcpsEnumType.CALENDAR);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals("Operating Status", text(adapter.getGroupView(0, true, null, list), R.id.group_category));
		assertEquals("Calendar", text(adapter.getGroupView(1, true, null, list), R.id.group_category));
		View status = row(list, 0, 0);
		// The normal status row is drawn grey and can't be selected.
		assertEquals(0xFF7F7F7F, ((TextView) status.findViewById(R.id.child_hl)).getCurrentTextColor());
		assertEquals("District network and e-mail are up.", text(status, R.id.child_date));
		assertFalse(adapter.isChildSelectable(0, 0));
		assertEquals("Schools and offices closed.", text(row(list, 1, 0), R.id.child_date));
		View isoDated = row(list, 1, 2);
		assertEquals("Spring concert", text(isoDated, R.id.child_hl));
		assertEquals("", text(isoDated, R.id.child_date));
		// Tapping the normal status row opens nothing, so only the four tab fragments remain.
		tap(list, 1);
		assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
		// Calendar rows open their link in the WebView instead of a detail page.
		tap(list, 3);
		assertEquals("http://www.schooldistrict.example/calendar/501", openedWebView().getLastLoadedUrl());
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// A status that is not the normal one can be tapped.
		ListFragment calendar = (ListFragment) activity.getSupportFragmentManager().getFragments().get(1);
		// Passing the calendar feed as the status feed gives a status that isn't the normal one.
		// The row is built again before selectability is read.
		calendar.updateUI(calendar.mFeed, null, calendar.mFeed);
		row(list, 0, 0);
		assertTrue(adapter.isChildSelectable(0, 0));
	}

	@Test
	public void spotlightRowsShowImageViewOnlyForItemsWithImage() throws Exception {
		launch();
		ExpandableListView list = showTab(BcpsEnumType.SPOTLIGHT);

		assertEquals(View.VISIBLE, row(list, 0, 0).findViewById(R.id.child_image).getVisibility());
		assertEquals(View.GONE, row(list, 0, 1).findViewById(R.id.child_image).getVisibility());
	}

	@Test
	public void resourcesButtonOpensItsAddress() throws Exception {
		launch();
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(3));
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.lunch_menus_button).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://menus.schooldistrict.example/", intent.getDataString());
	}

	@Test
	public void feedServerDownLeavesTabsEmpty() throws Exception {
		// Stopping the server first makes every fetch fail, so each feed reaches updateUI as null.
		// Each list still gets an adapter, with no groups, and that adapter is what launch waits
		// for.
		server.stop(0);
		launch();

		for (BcpsEnumType feedType : BcpsEnumType.values()) {
			assertEquals(0, showTab(feedType).getExpandableListAdapter().getGroupCount());
		}
	}

	/** Has the service receive a push with this data, as Firebase delivers it, and returns the rebroadcast. */
	private static Intent push(Bundle data) {
		Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
				.onMessageReceived(new RemoteMessage(data));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is the service's rebroadcast.
		return sent.get(sent.size() - 1);
	}

	@Test
	public void pushShowsMessageReloadsFeedsAndOpensNamedArticle() throws Exception {
		launch();
		Bundle data = new Bundle();
		// With these keys the service sends the body as the message extra and passes the guid on
		// as given.
		data.putString("gcm.n.e", "1");
		data.putString("gcm.n.body", "Robotics team wins");
		data.putString("guid", "202");
		Intent sent = push(data);
		assertEquals("Robotics team wins", sent.getStringExtra("message"));
		assertEquals("202", sent.getStringExtra("guid"));

		// A fifth fragment means the reload ended and openArticle found guid 202.
		waitFor(() -> activity.getSupportFragmentManager().getFragments().size() == 5);
		assertEquals("Robotics team wins", ShadowToast.getTextOfLatestToast());
		// The article opens as a detail page built from HTML, not as a link, so it is not a
		// calendar item.
		assertTrue(openedWebView().getLastLoadDataWithBaseURL().data.contains("Robotics team heads to the state finals"));
	}

	@Test
	public void pushWithoutNotificationSendsNoMessage() {
		// No launch is needed, since only the service's broadcast is checked. Without the
		// notification keys it carries no message extra.
		Bundle data = new Bundle();
		data.putString("guid", "101");
		Intent sent = push(data);
		assertFalse(sent.hasExtra("message"));
		assertEquals("101", sent.getStringExtra("guid"));
	}
}
