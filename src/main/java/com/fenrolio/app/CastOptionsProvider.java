/*
 * Supplies the options the shared Cast context is created with: the receiver is Cast's default
 * media receiver, and no session providers beyond Cast's own are added.
 */
package com.fenrolio.app;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * The Cast options that the shared CastContext is built with; the manifest names this class.
 * GoogleCastPlugin loads plain MediaInfo (a content type and WebVTT tracks), which Cast's default
 * media receiver plays.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context appContext) {
        // GoogleCastTest expects the route chooser to filter on the control category built from
        // this same receiver ID.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context appContext) {
        // Cast devices only.
        return null;
    }
}
