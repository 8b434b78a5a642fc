package com.VelviFen;

/**
 * Ends in the same state as MetadataLoadedCallback with null metadata. The difference is that
 * trackInfoItem is cleared before the fields are set.
 */
final class MetadataFallbackTask implements Runnable
{
	final Audio273958 activity;
	final AudioItem item;
	MetadataFallbackTask(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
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
}
