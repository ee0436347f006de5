package com.brameto.lagufiveminutesoffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1593626664_ac3e8d5e29$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1593626664_ac3e8d5e29 this$0;

    Audioplayer_1593626664_ac3e8d5e29$19(Audioplayer_1593626664_ac3e8d5e29 activity)
    {
        this$0 = activity;
    }
}
