/*
 * Fills the activity's track-info fields when info arrives, then removes dialog 3 and shows dialog
 * 2. A null TrackInfo leaves artist, album and year empty, while title and description always come
 * from the item.
 */
package com.VelviFen;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio273942 activity;
	final AudioItem     item;

	TrackInfoDialogListener(Audio273942 activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;

		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum  = trackInfo.album;
			activity.trackInfoYear	  = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum	  = "";
			activity.trackInfoYear	  = "";
		}

		activity.trackInfoShoutcast		= "";
		activity.trackInfoDescription	= item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
