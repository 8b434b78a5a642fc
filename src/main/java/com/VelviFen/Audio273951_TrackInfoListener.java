package com.VelviFen;

final class Audio273951_TrackInfoListener
  implements TrackInfoListener
{
  final Audio273951 this$0;
  final AudioItem val$item;
  
  Audio273951_TrackInfoListener(final Audio273951 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo info)
  {
    // Dialog 3 is removed and progress hidden before dialog 2 is shown.
    this.this$0.removeDialog(3);
    
    this.this$0.hideProgress();
    
    this.this$0.trackInfoTitle = this.val$item.title;
    
    // A null info blanks artist, album and year rather than keeping the previous track's values.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always blank on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.configTrackInfoView();
    
    this.this$0.showingTrackInfo = true;
    // Called after showingTrackInfo is set, just before the dialog appears.
    this.this$0.stopUpdateTrackInfo();
    
    this.this$0.showDialog(2);
  }
}
