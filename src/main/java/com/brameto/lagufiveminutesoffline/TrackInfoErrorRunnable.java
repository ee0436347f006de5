package com.brameto.lagufiveminutesoffline;

/**
 * Fallback that shows dialog 2 with only the title and description, clearing artist, album, year
 * and shoutcast.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The same calls as the result listener, but the scroll reset runs before the fields are set
        // instead of after.
        this$0.trackInfoTask = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.pendingTrackItem = null;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio595109 this$0;
    final AudioItem val$item;

    TrackInfoErrorRunnable(Audio595109 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
