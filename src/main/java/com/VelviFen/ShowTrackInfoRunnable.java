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
		Audio273180.resetTrackInfo(activity);
		Audio273180.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio273180.updateTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
