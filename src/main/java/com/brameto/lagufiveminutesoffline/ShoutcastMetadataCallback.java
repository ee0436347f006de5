package com.brameto.lagufiveminutesoffline;

/**
 * Stores load errors on the activity and passes loaded metadata on for the given item.
 */
final class ShoutcastMetadataCallback
    implements TrackMetadataLoader.Listener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes mark the uri as bad
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = val$item.uri;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    final Audio595109 this$0;
    final AudioItem val$item;

    ShoutcastMetadataCallback(Audio595109 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
