package com.VelviFen;

/**
 * runnable that shows the track info dialog filled only with the title and the description of the audio item
 */

final class ShowTrackInfoTask implements Runnable {
	final AudioActivity activity;
	final AudioItem     item;

	ShowTrackInfoTask(AudioActivity activity, AudioItem item) {
		this.activity = activity;
		this.item     = item;
	}

	@Override public final void run() {
        activity.removeDialog(3);

        activity.updateTimeAnchor();
        activity.restartTrackInfoTimer();

        // every field is reset so nothing from an earlier track remains; only title and
        // description come from the item
        activity.trackInfoTitle				= item.title;
        activity.trackInfoArtist			= "";
        activity.trackInfoAlbum				= "";
        activity.trackInfoYear				= "";
        activity.trackInfoShoutcast			= "";
        activity.trackInfoDescription		= item.description;

        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
	}
}
