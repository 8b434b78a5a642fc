package com.VelviFen;

/**
 * Fills the activity's current-track fields from the metadata, then shows dialog 2.
 */
final class MetadataLoadedCallback implements TrackMetadataCallback 
{
	final Audio273958 activity;
	final AudioItem item;
	MetadataLoadedCallback(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata)
	{
		{
		// Dialog 3 goes first. Dialog 2 is shown only after hasCurrentMetadata is set.
		activity.removeDialog(3);
		Audio273958.refreshDisabled(activity);
		activity.currentUrl = item.url;
		if (trackmetadata != null)
		{
		activity.currentTitle = trackmetadata.title;
		activity.currentDuration = trackmetadata.duration;
		activity.currentGenre = trackmetadata.genre;
		} else
		{
			// Null metadata gives empty strings, not nulls.
			activity.currentTitle = "";
			activity.currentDuration = "";
			activity.currentGenre = "";
		}
		activity.currentMediaTitle = "";
		activity.currentLabel = item.label;
		Audio273958.refreshAdapter(activity);
		activity.hasCurrentMetadata = true;
		Audio273958.refreshEnabled(activity);
		activity.showDialog(2);
		}
	}
}
