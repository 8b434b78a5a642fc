/*
 * Opens dialog 2 for one item without any fetched track info. Title and description come from the
 * item, while artist, album, year and shoutcast are set to empty strings.
 */
package com.VelviFen;

final class Audio273138_TrackInfoFallback implements Runnable {
	final Audio273138 outer;
	final AudioItem item;

	Audio273138_TrackInfoFallback(Audio273138 audio273138, AudioItem audioitem) {
		outer = audio273138;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
