/*
 * Plain holder for one news feed entry: date, title, link, abstract and popup, each kept as a
 * string exactly as set, with no parsing or checks on any of them.
 */
package com.drarano.mydlinkbase.entity;

/** One news item of the news feed. */
public class Remind {
	private String date;
	private String title;
	private String news_link;
	private String abstractInfo;
	private String popup;

	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getNews_link() { return news_link; }
	public void setNews_link(String link) { this.news_link = link; }
	public String getAbstractInfo() { return abstractInfo; }
	public void setAbstractInfo(String info) { this.abstractInfo = info; }
	public String getPopup() { return popup; }
	public void setPopup(String popup) { this.popup = popup; }
}
