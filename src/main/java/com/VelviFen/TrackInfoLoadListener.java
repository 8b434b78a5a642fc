/*
 * Fills the activity's track-info fields once a lookup finishes, then shows dialog 2. Title and
 * description come from the item, while artist, album and year come from the result, and the
 * scroll position is reset to the top.
 */
package com.VelviFen;

final class TrackInfoLoadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio273180 activity;

	TrackInfoLoadListener(Audio273180 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// Cleared after the fields are filled, unlike ShowTrackInfoRunnable, which clears it before
		// filling them.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
