/*
 * When tags arrive, takes the title and description from the item and the artist, album and year
 * from the tags. It then clears the pending task and item and opens dialog 2.
 */
package com.VelviFen;

final class MetadataLoadedCallback implements TrackInfoListener 
{
	final Audio273958 activity;
	final AudioItem item;
	MetadataLoadedCallback(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		{
		// Dialog 3 goes first. Dialog 2 is shown only after showingTrackInfo is set.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null trackInfo is treated as no tags, not as an error: the fields become empty strings
		// and the dialog still opens.
		if (trackInfo != null)
		{
		activity.trackInfoArtist = trackInfo.artist;
		activity.trackInfoAlbum = trackInfo.album;
		activity.trackInfoYear = trackInfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoItem = null;
		activity.showDialog(2);
		}
	}
}
