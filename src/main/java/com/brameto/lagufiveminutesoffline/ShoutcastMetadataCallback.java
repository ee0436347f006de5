/*
 * Passes the metadata loader's results for one AudioItem to Audio595109: loaded metadata is shown
 * with showTrackInfo, and failures with code ERROR_BAD_PAGE or ERROR_IO store the item's uri in
 * lastBadHtml.
 */
package com.brameto.lagufiveminutesoffline;

final class ShoutcastMetadataCallback
    implements TrackMetadataLoader.Listener
{

    @Override
    public final void onError(String message, int code)
    {
        // Only these error codes mark the uri as bad
        if ((code == TrackMetadataLoader.ERROR_BAD_PAGE) || (code == TrackMetadataLoader.ERROR_IO))
        {
            // Other error codes leave lastBadHtml unchanged, and the message argument is never
            // used.
            activity.lastBadHtml = item.uri;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    final Audio595109 activity;
    final AudioItem item;

    ShoutcastMetadataCallback(Audio595109 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
