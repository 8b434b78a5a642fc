/*
 * Receives track info for one audio item, closes the progress dialog, copies the item's title and
 * description and the info's fields into the activity, then opens the track-info dialog.
 */
package com.VelviFen;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	
	final Audio273944 owner;
	
	final AudioItem audioItem;
	
	TrackInfoLoadedListener(Audio273944 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio273944.DIALOG_GETTING_TRACK_INFO);
		owner.pendingTask = null;
		
		owner.trackInfoTitle = audioItem.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result still opens the dialog, with empty artist, album and year instead of
			// values left over from an earlier track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(Audio273944.DIALOG_TRACK_INFO);
	}
	
}
