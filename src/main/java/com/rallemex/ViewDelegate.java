/*
 * Lets ListFragment hand a tapped article to its activity without knowing the activity's class.
 */
package com.rallemex;

import com.rallemex.data.Article;

/**
 * Implemented by the activity hosting ListFragment: opens a tapped article.
 */
public interface ViewDelegate {
	void showDetailView(ListFragment.BcpsEnumType feedType, Article article);

	void showWebView(Article article, boolean addToBackStack);
}
