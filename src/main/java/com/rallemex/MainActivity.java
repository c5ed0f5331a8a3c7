/*
 * Hosts the feed tabs and the article screen. onCreate builds one hidden fragment per tab, adds
 * the tabs and starts a fetch. loadFeeds parses all feeds off the UI thread and hands them to the
 * list fragments on it. Taps and pushes both end in show, which hides the current tab and stacks a
 * WebFragment over it. The tab listener clears that stack whenever the tab changes.
 */
package com.rallemex;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rallemex.ListFragment.BcpsEnumType;
import com.rallemex.data.Article;
import com.rallemex.data.Feed;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.SAXParserFactory;

/**
 * The start: an action-bar tab for each feed type, in BcpsEnumType order, and one for the
 * resources. Feeds are fetched one after another on one background thread, since RSSHandler's
 * counter is static. A tapped article opens over the tabs in a WebFragment. While resumed, it
 * receives the pushes that MyFirebaseMessagingService rebroadcasts.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, ViewDelegate {
	/**
	 * Indexed by tab position. The enum's ordinals come first and list() casts by ordinal, so the
	 * size must be the enum's count plus the resources tab.
	 */
	private final Fragment[] tabs = new Fragment[4];
	/**
	 * Shut down in onDestroy. A fetch already running still finishes, and the isDestroyed check
	 * then drops its result.
	 */
	private final ExecutorService feedLoader = Executors.newSingleThreadExecutor();

	/**
	 * Shows the push's message, reloads the feeds and then opens the article the push names.
	 */
	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			if (message != null) {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
			// A null guid, as when the push carries none, reloads the feeds without opening
			// anything.
			loadFeeds(intent.getStringExtra("guid"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = i < BcpsEnumType.values().length ? ListFragment.newInstance(BcpsEnumType.values()[i]) : new ResourcesFragment();
			transaction.add(R.id.fragment_container, tabs[i]).hide(tabs[i]);
		}
		// Committed now, before addTab. Adding the first tab selects it, and onTabSelected then
		// shows tabs[0], which must already have been added.
		transaction.commitNow();

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabs.length; i++) {
			String label = i < BcpsEnumType.values().length ? BcpsEnumType.values()[i].getString() : "Resources";
			actionBar.addTab(actionBar.newTab().setText(label).setTabListener(this));
		}
		loadFeeds(null);
	}

	@Override
	protected void onDestroy() {
		feedLoader.shutdown();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(MyFirebaseMessagingService.BROADCAST_ACTION);
		// From Android 13 the flag keeps other apps' broadcasts from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(pushReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pushReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// Paired with onResume, so pushes that arrive while the activity is paused don't reach it.
		unregisterReceiver(pushReceiver);
		super.onPause();
	}

	/**
	 * The setting feed_base_url, when set, replaces the district's address. Once the feeds are
	 * in, the article with the pushed guid, if any, is opened.
	 */
	private void loadFeeds(String pushedGuid) {
		// Read on the UI thread. The base is joined to file names directly, so it has to end with
		// a slash.
		final String base = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("feed_base_url", getString(R.string.feed_base_url));
		feedLoader.execute(() -> {
			// Fetched in turn. A failed feed is null and reaches updateUI and openArticle as null.
			Feed news = loadFeed("News", base + "news.xml", false);
			Feed spotlight = loadFeed("Spotlight", base + "spotlight.xml", true);
			Feed status = loadFeed("Operating Status", base + "status.xml", false);
			Feed operating = loadFeed("Network Status", base + "operating.xml", false);
			Feed calendar = loadFeed("Calendar", base + "calendar.xml", false);
			runOnUiThread(() -> {
				// The fetch can outlast the activity, and its results are dropped then.
				if (isDestroyed()) {
					return;
				}
				list(BcpsEnumType.NEWS).updateUI(null, null, news);
				// The calendar tab takes both status feeds ahead of the calendar feed itself.
				list(BcpsEnumType.CALENDAR).updateUI(status, operating, calendar);
				list(BcpsEnumType.SPOTLIGHT).updateUI(null, null, spotlight);
				openArticle(pushedGuid, news, calendar, spotlight);
			});
		});
	}

	/**
	 * Returns null when the feed can't be fetched or read.
	 */
	static Feed loadFeed(String name, String address, boolean isSpotlight) {
		RSSHandler handler = new RSSHandler(isSpotlight);
		// Any URL that URL.openStream reads works here, including the file URIs the parser tests
		// use.
		try (InputStream in = new URL(address).openStream()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness the parser reports namespace URI and local name. Prefixed
			// elements such as dc:date therefore reach the handler by their namespace.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, handler);
		} catch (RSSHandler.LimitReached e) {
			// The article limit ends the parse early; the articles read so far are kept.
		} catch (Exception e) {
			return null;
		}
		return new Feed(name, handler.getFeedArticles());
	}

	/**
	 * Opens the article with this guid as a tap on it would; the feeds come in BcpsEnumType order.
	 */
	private void openArticle(String guid, Feed... feeds) {
		// A null guid skips the search, null feeds are skipped, and the first matching article
		// wins.
		for (int i = 0; guid != null && i < feeds.length; i++) {
			BcpsEnumType feedType = BcpsEnumType.values()[i];
			for (int j = 0; feeds[i] != null && j < feeds[i].getArticlesCount(); j++) {
				Article article = feeds[i].getAnArticle(j);
				// Guids are ints, so the pushed text is compared with their decimal form: a push
				// of "202" matches guid 202.
				if (guid.equals(String.valueOf(article.getGuid()))) {
					if (feedType == BcpsEnumType.CALENDAR) {
						showWebView(article, true);
					} else {
						showDetailView(feedType, article);
					}
					return;
				}
			}
		}
	}

	private ListFragment list(BcpsEnumType feedType) {
		return (ListFragment) tabs[feedType.ordinal()];
	}

	@Override
	public void showDetailView(BcpsEnumType feedType, Article article) {
		// Headline, date and image URL are HTML-encoded, so an apostrophe becomes &#39;. The
		// description is added as it is, so its markup renders.
		String image = TextUtils.isEmpty(article.getImgUrl()) ? ""
				: "<img src=\"" + TextUtils.htmlEncode(article.getImgUrl()) + "\">";
		show(WebFragment.newInstance(null, "<h3>" + TextUtils.htmlEncode(feedType.getString()) + "</h3><h2>"
				+ TextUtils.htmlEncode(article.getHeadline()) + "</h2><p>" + TextUtils.htmlEncode(article.getPubDate())
				+ "</p>" + image + article.getDescription()), true);
	}

	@Override
	public void showWebView(Article article, boolean addToBackStack) {
		show(WebFragment.newInstance(article.getUrl(), null), addToBackStack);
	}

	private void show(Fragment fragment, boolean addToBackStack) {
		// Hides whichever tab is selected, which need not be the feed's own tab, and puts the
		// article over it in the same container.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.hide(tabs[getActionBar().getSelectedNavigationIndex()])
				.add(R.id.fragment_container, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		getSupportFragmentManager().beginTransaction().show(tabs[tab.getPosition()]).commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
		// An open article closes when another tab is chosen.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Queued after the pop. Popping undoes the hide of this tab's fragment, and this hide then
		// leaves it hidden.
		getSupportFragmentManager().beginTransaction().hide(tabs[tab.getPosition()]).commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}
}
