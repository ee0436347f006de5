package com.brameto.lagufiveminutesoffline;

/**
 * Fallback that shows dialog 2 with only the title and path, clearing artist, album, genre and
 * lyrics.
 */
final class Audioplayer_1593626664_ac3e8d5e29$18
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The same calls as the result listener, but access$5500 runs before the fields are set
        // instead of after.
        Audioplayer_1593626664_ac3e8d5e29.access$5300(this$0);
        Audioplayer_1593626664_ac3e8d5e29.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.lyrics = "";
        this$0.trackPath = val$item.path;
        Audioplayer_1593626664_ac3e8d5e29.access$5100(this$0);
        this$0.hasTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1593626664_ac3e8d5e29 this$0;
    final AudioItem val$item;

    Audioplayer_1593626664_ac3e8d5e29$18(Audioplayer_1593626664_ac3e8d5e29 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
