package com.brameto.lagufiveminutesoffline;

/**
 * Stores load errors on the activity and passes loaded metadata on for the given item.
 */
final class Audioplayer_1593626664_ac3e8d5e29$16
    implements TrackMetadataLoader.Listener
{

    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep their message
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata)
    {
        Audioplayer_1593626664_ac3e8d5e29.access$3300(this$0, val$item, trackmetadata);
    }

    final Audioplayer_1593626664_ac3e8d5e29 this$0;
    final AudioItem val$item;

    Audioplayer_1593626664_ac3e8d5e29$16(Audioplayer_1593626664_ac3e8d5e29 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
