/*
 * Shows track info built from the audio item alone: title and description come from the item, and
 * artist, album, year and shoutcast are blanked. Track-info updates stop before the fields are
 * set, and dialog 2 is shown last, after dialog 3 is removed.
 */
package com.VelviFen;

final class Audio273951_TrackInfoFallback
  implements Runnable
{
  final Audio273951 screen;
  final AudioItem item;
  
  Audio273951_TrackInfoFallback(final Audio273951 screen, AudioItem item)
  {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.screen.removeDialog(3);
    
    this.screen.hideProgress();
    
    this.screen.stopUpdateTrackInfo();
    
    this.screen.trackInfoTitle = this.item.title;
    this.screen.trackInfoArtist = "";
    this.screen.trackInfoAlbum = "";
    this.screen.trackInfoYear = "";
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    this.screen.configTrackInfoView();
    this.screen.showingTrackInfo = true;
    
    this.screen.showDialog(2);
  }
}
