package com.brameto.lagufiveminutesoffline;

/**
 * Fills in the activity's track fields from the looked-up info and then replaces dialog 3 with
 * dialog 2.
 */
final class TrackTagsCallback
    implements InfoListener
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no info, the fields are set to empty strings rather than null, so nothing left from
        // the previous track is shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.pendingTrackItem = null;
        // Set only after the description and the other fields are filled, so dialog 2 finds complete
        // data.
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }

    final Audio595109 this$0;
    final AudioItem val$item;

    TrackTagsCallback(Audio595109 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
