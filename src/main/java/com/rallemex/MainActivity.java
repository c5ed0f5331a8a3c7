package com.rallemex;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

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
 * counter is static. A tapped article opens over the tabs in a WebFragment.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener, ViewDelegate {
	private final Fragment[] tabs = new Fragment[4];
	private final ExecutorService feedLoader = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = i < 3 ? ListFragment.newInstance(BcpsEnumType.values()[i]) : new ResourcesFragment();
			transaction.add(R.id.fragment_container, tabs[i]).hide(tabs[i]);
		}
		transaction.commitNow();

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < tabs.length; i++) {
			String label = i < 3 ? BcpsEnumType.values()[i].getString() : "Resources";
			actionBar.addTab(actionBar.newTab().setText(label).setTabListener(this));
		}
		loadFeeds();
	}

	/**
	 * The setting feed_base_url, when set, replaces the district's address.
	 */
	private void loadFeeds() {
		final String base = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("feed_base_url", getString(R.string.feed_base_url));
		feedLoader.execute(() -> {
			Feed news = loadFeed("News", base + "news.xml", false);
			Feed spotlight = loadFeed("Spotlight", base + "spotlight.xml", true);
			Feed status = loadFeed("Operating Status", base + "status.xml", false);
			Feed operating = loadFeed("Network Status", base + "operating.xml", false);
			Feed calendar = loadFeed("Calendar", base + "calendar.xml", false);
			runOnUiThread(() -> {
				if (isDestroyed()) {
					return;
				}
				list(BcpsEnumType.NEWS).updateUI(null, null, news);
				list(BcpsEnumType.CALENDAR).updateUI(status, operating, calendar);
				list(BcpsEnumType.SPOTLIGHT).updateUI(null, null, spotlight);
			});
		});
	}

	/**
	 * Returns null when the feed can't be fetched or read.
	 */
	static Feed loadFeed(String name, String address, boolean isSpotlight) {
		RSSHandler handler = new RSSHandler(isSpotlight);
		try (InputStream in = new URL(address).openStream()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, handler);
		} catch (RSSHandler.LimitReached e) {
			// The article limit ends the parse early; the articles read so far are kept.
		} catch (Exception e) {
			return null;
		}
		return new Feed(name, handler.getFeedArticles());
	}

	private ListFragment list(BcpsEnumType feedType) {
		return (ListFragment) tabs[feedType.ordinal()];
	}

	@Override
	public void showDetailView(BcpsEnumType feedType, Article article) {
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
		getSupportFragmentManager().beginTransaction().hide(tabs[tab.getPosition()]).commit();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction unused) {
	}
}
