/*
 * Pairs a feed's display name with its list of articles.
 */
package com.rallemex.data;

import java.util.ArrayList;

/**
 * A named feed and its articles, in feed order.
 */
public class Feed {
	private String feedName;
	private ArrayList<Article> articles;

	public Feed(String feedName, ArrayList<Article> articles) {
		this.feedName = feedName;
		// The list is stored as given, and getAllArticles hands back that same list, so a change
		// on either side shows in the feed.
		this.articles = articles;
	}

	public String getFeedName() {
		return feedName;
	}

	public Article getAnArticle(int index) {
		return articles.get(index);
	}

	public int getArticlesCount() {
		return articles.size();
	}

	public ArrayList<Article> getAllArticles() {
		return articles;
	}
}
