/*
 * Runnable that, when run, removes dialog 3, clears the activity's trackInfoTask and
 * pendingTrackItem, and shows a long toast saying track info could not be fetched; post it to the
 * UI thread, since it touches dialogs and shows a Toast.
 */
package com.brameto.lagufiveminutesoffline;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio595109 activity;

    TrackInfoErrorToast(Audio595109 activity)
    {
        this.activity = activity;
    }
}
