package com.VelviFen;

final class ShowTrackInfoRunnable implements Runnable
{
	
	final Audio273944 owner;
	
	final AudioItem audioItem;
	
	ShowTrackInfoRunnable(Audio273944 activity, AudioItem item)
	{
		owner = activity;
		audioItem = item;
	}
	
	
	/**
	 * Opens dialog 2 with only the item's title and description. Unlike the loaded listener, this
	 * calls prepareTrackInfoDialog() before the fields are set.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
