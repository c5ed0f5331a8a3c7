/*
 * Checks how RSSHandler fills articles. Each test writes a small feed to a temp file and reads it
 * through MainActivity.loadFeed, the same path the app uses for fetched feeds.
 */
package com.rallemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.rallemex.data.Article;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class RSSHandlerTest {
	/** Parses the items as MainActivity reads a fetched feed. */
	private static ArrayList<Article> parse(String items, boolean isSpotlight) throws Exception {
		// A file URI works because loadFeed opens any URL. The dc prefix is declared so that
		// dc:date parses under namespace awareness.
		File feed = File.createTempFile("feed", ".xml");
		feed.deleteOnExit();
		Files.write(feed.toPath(), ("<rss xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel>"
				+ "<title>District</title>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
		return MainActivity.loadFeed("Test", feed.toURI().toString(), isSpotlight).getAllArticles();
	}

	@Test
	public void keepsFirstFieldsLetsDateOverwritePubDateAndStopsAtElevenItems() throws Exception {
		StringBuilder items = new StringBuilder("<item><title>First</title><title>Second</title>"
				+ "<link>http://a/1</link><link>http://a/2</link><description>One</description>"
				+ "<description>Two</description><pubDate>Mon, 02 Mar 2026 08:00:00 EST</pubDate>"
				+ "<dc:date>2026-03-03T09:00:00Z</dc:date><guid>story-7</guid></item>");
		// The first item plus items 2 to 12 make twelve, one more than the eleven the parser
		// keeps.
		for (int i = 2; i <= 12; i++) {
			items.append("<item><title>Item ").append(i).append("</title><guid>").append(i).append("</guid></item>");
		}
		ArrayList<Article> articles = parse(items.toString(), false);

		assertEquals(11, articles.size());
		Article first = articles.get(0);
		assertEquals("First", first.getHeadline());
		assertEquals("http://a/1", first.getUrl());
		assertEquals("One", first.getDescription());
		// dc:date comes after pubDate and replaces it, unlike title, link and description, where
		// the first occurrence wins.
		assertEquals("2026-03-03T09:00:00Z", first.getPubDate());
		// A guid that isn't a number leaves 0, while item 11, at index 10, keeps 11.
		assertEquals(0, first.getGuid());
		assertEquals(11, articles.get(10).getGuid());
	}

	@Test
	public void spotlightTakesFirstImageOfDescriptionAsThumbnail() throws Exception {
		ArrayList<Article> articles = parse("<item><title>Art</title><description><![CDATA["
				+ "<p>Student art</p><img src=\"http://a/one.png\"><img src=\"http://a/two.png\">"
				+ "]]></description></item>", true);

		Article article = articles.get(0);
		assertEquals("http://a/one.png", article.getImgUrl());
		// The first img is taken out of the description and becomes the thumbnail, and later
		// images stay in the text.
		assertFalse(article.getDescription().contains("one.png"));
		assertEquals(true, article.getDescription().contains("two.png"));
	}
}
