/*
 * Takes the track info fetched for one audio item and writes it into the owning screen's trackInfo
 * fields. It removes dialog 3, clears infoTask and trackInfoItem, and then opens dialog 2.
 */
package com.VelviFen;

final class Audio273114_TrackInfoListener implements TrackInfoListener
{
	final Audio273114 owner;
	final AudioItem audioItem;

	Audio273114_TrackInfoListener(Audio273114 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog. Artist, album and year become empty strings, so
		// only the item's title and description carry text.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.audioItem.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoItem = null;
		// Every field is set before this call, so the dialog is built from the
		// current item.
		this.owner.showDialog(2);
	}
}
