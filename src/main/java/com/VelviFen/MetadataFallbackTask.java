package com.VelviFen;

/**
 * Ends in the same state as MetadataLoadedCallback with null metadata. The difference is that
 * refreshEnabled runs before the fields are set.
 */
final class MetadataFallbackTask implements Runnable
{
	final Audio273958 activity;
	final AudioItem item;
	MetadataFallbackTask(Audio273958 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		{
		activity.removeDialog(3);
		Audio273958.refreshDisabled(activity);
		Audio273958.refreshEnabled(activity);
		activity.currentUrl = item.url;
		activity.currentTitle = "";
		activity.currentDuration = "";
		activity.currentGenre = "";
		activity.currentMediaTitle = "";
		activity.currentLabel = item.label;
		Audio273958.refreshAdapter(activity);
		activity.hasCurrentMetadata = true;
		activity.showDialog(2);
		}
	}
}
