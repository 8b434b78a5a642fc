package com.VelviFen;

final class Audio273951_TrackInfoFallback
  implements Runnable
{
  final Audio273951 this$0;
  final AudioItem val$item;
  
  Audio273951_TrackInfoFallback(final Audio273951 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    // Same result as a null TrackInfo: only title and description come from the item.
    this.this$0.removeDialog(3);
    
    this.this$0.hideProgress();
    
    // Updates stop here before the fields change, unlike the listener path, which stops them
    // afterwards.
    this.this$0.stopUpdateTrackInfo();
    
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.configTrackInfoView();
    this.this$0.showingTrackInfo = true;
    
    this.this$0.showDialog(2);
  }
}
