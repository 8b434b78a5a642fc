/*
 * Fills the screen's track-info fields when track info arrives, then removes dialog 3 and shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * info, or are blank when it is null, and shoutcast is always blank. Updates stop only after the
 * view is configured and showingTrackInfo is set.
 */
package com.VelviFen;

final class Audio273951_TrackInfoListener
  implements TrackInfoListener
{
  final Audio273951 screen;
  final AudioItem item;
  
  Audio273951_TrackInfoListener(final Audio273951 screen, AudioItem item)
  {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    this.screen.removeDialog(3);
    
    this.screen.hideProgress();
    
    this.screen.trackInfoTitle = this.item.title;
    
    if (info != null)
    {
      this.screen.trackInfoArtist = info.artist;
      this.screen.trackInfoAlbum = info.album;
      this.screen.trackInfoYear = info.year;
    }
    else
    {
      this.screen.trackInfoArtist = "";
      this.screen.trackInfoAlbum = "";
      this.screen.trackInfoYear = "";
    }
    this.screen.trackInfoShoutcast = "";
    this.screen.trackInfoDescription = this.item.description;
    this.screen.configTrackInfoView();
    
    this.screen.showingTrackInfo = true;
    this.screen.stopUpdateTrackInfo();
    
    this.screen.showDialog(2);
  }
}
