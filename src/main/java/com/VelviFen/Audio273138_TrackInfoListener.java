/*
 * Copies the fetched track info for one item into the screen's fields, together with the item's
 * title and description. It clears infoTask and pendingItem and then opens dialog 2.
 */
package com.VelviFen;

final class Audio273138_TrackInfoListener implements TrackInfoListener {
	final Audio273138 outer;
	final AudioItem item;

	Audio273138_TrackInfoListener(Audio273138 audio273138, AudioItem audioitem) {
		outer = audio273138;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// On a null result, artist, album and year become empty strings, the same values the
		// fallback runnable sets.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
