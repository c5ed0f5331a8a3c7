/*
 * A SAX handler that turns RSS items into Article objects. Element text builds up in chars between
 * a start tag and its end tag, and endElement copies it into the current article according to the
 * tag name. After each closing item tag the article is stored and a new one begun. After the
 * eleventh article it throws LimitReached to stop the parse, so callers must catch that and then
 * read getFeedArticles.
 */
package com.rallemex;

import com.rallemex.data.Article;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RSSHandler extends DefaultHandler {
	private Article currentArticle = new Article();
	private ArrayList<Article> rssArticles = new ArrayList<>();
	/**
	 * Reset at every start tag, so an end tag sees only the text gathered since the most recent
	 * start tag.
	 */
	StringBuffer chars = new StringBuffer();
	/**
	 * Never reset, so channel-level elements before the first item are ignored but everything
	 * after it is recorded.
	 */
	boolean collectData = false;
	/**
	 * Static and shared by all handlers; each constructor resets it to zero.
	 */
	static int counter = 0;
	private boolean isSpotlight;
	
	public RSSHandler(boolean isSpotlightFeed) {
		counter = 0;
		isSpotlight = isSpotlightFeed;
	}
	
	static class LimitReached extends SAXException {
		private static final long serialVersionUID = 1L;

		public LimitReached() {
			super("NOT a real exception. Just reached article limit during parse");
		}
	}
	
	public ArrayList<Article> getFeedArticles() {
		return rssArticles;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		chars = new StringBuffer();
		if (localName.equalsIgnoreCase("item")) {
			collectData = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (collectData) {

			if (localName.equalsIgnoreCase("title")) {
				// The first title wins, and pubDate likewise, but a later date element always
				// overwrites the publication date.
				if (currentArticle.getHeadline() == null) {
					currentArticle.setHeadline(chars.toString());
				}
			}
			if (localName.equalsIgnoreCase("pubDate")) {
				if (currentArticle.getPubDate() == null) {
					currentArticle.setPubDate(chars.toString());
				}
			}
			if (localName.equalsIgnoreCase("date")) {
				currentArticle.setPubDate(chars.toString());
			}

			if (localName.equalsIgnoreCase("thumbnail")) {
				if (currentArticle.getImgUrl() == null) {
					currentArticle.setThumbnail(chars.toString());
				}
			}

			if (localName.equalsIgnoreCase("link")) {
				if (currentArticle.getUrl() == null) {
					currentArticle.setUrl(chars.toString());
				}
			}

			if (localName.equalsIgnoreCase("description")) {
				if (currentArticle.getDescription() == null) {
					currentArticle.setDescription(chars.toString());
					
					// For spotlight feeds the first img src becomes the thumbnail and that tag is
					// removed. The description is then replaced by Jsoup's re-serialized HTML.
					if(isSpotlight) {// get image
						Document html = Jsoup.parse(currentArticle.getDescription());
						Element imgElement = html.select("img").first();
						
						if (imgElement != null) {
							currentArticle.setThumbnail(imgElement.attr("src"));
							imgElement.remove();
						}
						currentArticle.setDescription(html.html());
						
					}
				}
			}

			if (localName.equalsIgnoreCase("guid")) {
				int id;
				try {
					// A guid that is not an integer is stored as 0.
					id = Integer.parseInt(chars.toString().trim());
				} catch (NumberFormatException nfe) {
					id = 0;
				}

				currentArticle.setGuid(id);
			}

			if (localName.equalsIgnoreCase("item")) {
				rssArticles.add(currentArticle);
				counter++;
				// With the counter starting at 0, this throws right after the eleventh article is
				// added.
				if (counter > 10) {
					throw new LimitReached();
				}
				currentArticle = new Article();
			}
		}
		
	}

	@Override
	public void characters(char ch[], int start, int length) {
		chars.append(new String(ch, start, length));
	}

}
