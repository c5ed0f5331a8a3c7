/*
 * A mutable holder for one parsed feed item. It is filled in through its setters and read by the
 * screens that list and open articles.
 */
package com.rallemex.data;

/**
 * One feed item. Unset fields stay null: RSSHandler keeps the first occurrence by testing for
 * null. The thumbnail is the image URL.
 */
public class Article {
	private String headline;
	private String pubDate;
	private String description;
	private String url;
	private String imgUrl;
	/**
	 * Stays 0 when never set. openArticle matches a pushed guid against its decimal text.
	 */
	private int guid;

	public String getHeadline() {
		return headline;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * Sets the same field that getImgUrl returns.
	 */
	public void setThumbnail(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getGuid() {
		return guid;
	}

	public void setGuid(int guid) {
		this.guid = guid;
	}
}
