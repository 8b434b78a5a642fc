package com.VelviFen;

final class TrackInfoDialogListener implements TrackInfoListener {

	final AudioActivity activity;
	final AudioItem     item;

	TrackInfoDialogListener(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dialog 3 is removed before dialog 2 is shown; artist, album and year are blanked when
		// trackInfo is null, so values from an earlier track never remain
		activity.removeDialog(3);

		activity.updateTimeAnchor();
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

		activity.refreshTrackInfo();
		activity.showingTrackInfo = true;

		activity.restartTrackInfoTimer();
		activity.showDialog(2);
	}
}
