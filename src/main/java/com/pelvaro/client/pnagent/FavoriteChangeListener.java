/*
 * Listener told when a PublishedApplication is added to or removed from favorites, with one method
 * for each case.
 */
package com.pelvaro.client.pnagent;

import com.pelvaro.client.pnagent.publishedcontent.PublishedApplication;

public interface FavoriteChangeListener {
	void onFavoriteRemoved(PublishedApplication app);
	void onFavoriteCreated(PublishedApplication app);
}
