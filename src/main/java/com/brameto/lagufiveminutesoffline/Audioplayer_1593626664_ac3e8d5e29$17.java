package com.brameto.lagufiveminutesoffline;

/**
 * Fills in the activity's track fields from the looked-up info and then replaces dialog 3 with
 * dialog 2.
 */
final class Audioplayer_1593626664_ac3e8d5e29$17
    implements InfoListener
{

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1593626664_ac3e8d5e29.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // With no info, the fields are set to empty strings rather than null, so nothing left from
        // the previous track is shown.
        if (trackinfo != null)
        {
            this$0.artist = trackinfo.artist;
            this$0.album = trackinfo.album;
            this$0.genre = trackinfo.genre;
        } else
        {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        this$0.lyrics = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1593626664_ac3e8d5e29.access$5100(this$0);
        // Set only after trackPath and the other fields are filled, so dialog 2 finds complete
        // data.
        this$0.hasTrackInfo = true;
        Audioplayer_1593626664_ac3e8d5e29.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1593626664_ac3e8d5e29 this$0;
    final AudioItem val$item;

    Audioplayer_1593626664_ac3e8d5e29$17(Audioplayer_1593626664_ac3e8d5e29 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
