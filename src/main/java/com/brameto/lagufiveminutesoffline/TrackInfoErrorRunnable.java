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
        activity.removeDialog(3);
        // The same calls as the result listener, but the scroll reset runs before the fields are set
        // instead of after.
        activity.trackInfoTask = null;
        // The scroll goes back to the top for the new item.
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The pending item is cleared with the task, as on the result and toast paths.
        activity.pendingTrackItem = null;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio595109 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio595109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
