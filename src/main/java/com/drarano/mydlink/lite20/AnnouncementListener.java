/*
 * Callback interface taking each announcement news item and a completion notice.
 */
package com.drarano.mydlink.lite20;

public interface AnnouncementListener
{
	void onComplete();

	void onAnnouncement(NewsDownloadTask.NewsItem info);
}
