/*
 * When metadata arrives, closes dialog 3, takes the title and description from the item and the
 * artist, album and year from the metadata, sets showingTrackInfo, then shows dialog 2.
 */
package com.VelviFen;

final class Audio273157_TrackInfoListener implements TrackInfoListener
{
	final Audio273157 audio;
	final AudioItem item;
	
	Audio273157_TrackInfoListener(Audio273157 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo metadata)
	{
		audio.removeDialog(3);
		Audio273157.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// With null metadata the fields end up as empty strings, the same values the fallback
		// runnable sets.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio273157.access$5100(audio);
		audio.showingTrackInfo = true;
		// Called after the fields and the flag are set, whereas the fallback calls it before
		// filling them.
		Audio273157.access$5500(audio);
		audio.showDialog(2);
	}
}
