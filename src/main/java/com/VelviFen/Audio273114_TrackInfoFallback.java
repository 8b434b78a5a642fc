/*
 * Replaces dialog 3 with dialog 2 for one item, filling the screen's track fields from the item
 * alone.
 */
package com.VelviFen;

/**
 * Shows the same dialog as Audio273114_TrackInfoListener, but with only the item's title and description.
 */
final class Audio273114_TrackInfoFallback implements Runnable
{
	final Audio273114 owner;
	final AudioItem audioItem;

	Audio273114_TrackInfoFallback(Audio273114 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Both pending references are cleared before the fields change, as on the listener path.
		this.owner.infoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.audioItem.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		// The scroll position starts again at 0 for the new text.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// showDialog(2) comes last so the dialog reads the fields set above.
		this.owner.showDialog(2);
	}
}
