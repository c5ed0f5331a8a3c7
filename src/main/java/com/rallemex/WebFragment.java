/*
 * Builds a WebView for one article from its arguments. newInstance stores the URL and the HTML in
 * a Bundle. onCreateView uses the URL when it is not null, and otherwise the HTML.
 */
package com.rallemex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * Shows an article in a WebView: the page at its link when given a URL, else the given HTML.
 */
public class WebFragment extends Fragment {
	static WebFragment newInstance(String url, String html) {
		WebFragment fragment = new WebFragment();
		Bundle args = new Bundle();
		// Stored as fragment arguments, so a re-created fragment gets them back. When both are
		// given, the URL wins.
		args.putString("url", url);
		args.putString("html", html);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		// Links open in this view, not in another app.
		webView.setWebViewClient(new WebViewClient());
		String url = getArguments().getString("url");
		if (url != null) {
			webView.loadUrl(url);
		} else {
			// The HTML is loaded with no base URL, so relative links in it don't resolve against
			// any site.
			webView.loadDataWithBaseURL(null, getArguments().getString("html"), "text/html", "utf-8", null);
		}
		return webView;
	}
}
