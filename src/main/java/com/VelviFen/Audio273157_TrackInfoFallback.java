/*
 * Closes dialog 3 and shows dialog 2 with track info built only from the item: its title and
 * description are used, and the artist, album, year and shoutcast fields are blanked before
 * showingTrackInfo is set.
 */
package com.VelviFen;

final class Audio273157_TrackInfoFallback implements Runnable
{
	final Audio273157 audio;
	final AudioItem item;
	
	Audio273157_TrackInfoFallback(Audio273157 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio273157.access$5300(audio);
		Audio273157.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio273157.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
