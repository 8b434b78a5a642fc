/*
 * Shows track-info dialog 2 for an item using only the item's own title and description. It first
 * removes dialog 3 and drops the pending task and item, then blanks artist, album, year and
 * shoutcast text and resets the scroll position.
 */
package com.VelviFen;

final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audio273180 activity;

	ShowTrackInfoRunnable(Audio273180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
