/*
 * Receives the result of a tag lookup: onResult removes dialog 3, drops the running task, fills
 * the activity's track-info fields from the item and the tags, resets the scroll and shows dialog
 * 2.
 */
package com.brameto.lagufiveminutesoffline;

final class TrackTagsCallback
    implements InfoListener
{

    @Override
    public final void onResult(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // info is null only when the file had no artist, album or year, so all three become empty;
        // a tag that is missing on its own stays null.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.pendingTrackItem = null;
        // Set only after the description and the other fields are filled, so dialog 2 finds complete
        // data.
        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
    }

    final Audio595109 activity;
    final AudioItem item;

    TrackTagsCallback(Audio595109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
