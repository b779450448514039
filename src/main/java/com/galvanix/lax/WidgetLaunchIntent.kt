/*
 * Builds the immutable PendingIntent a widget tap uses to open an activity, tagged with a fixed
 * action and an optional data URI.
 */
package com.galvanix.lax

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object WidgetLaunchIntent {

    fun <T : Activity>getActivity(
        context: Context,
        activityClass: Class<T> ,
        uri: Uri? = null,
    ): PendingIntent {
        val launchIntent = Intent(context, activityClass)
        launchIntent.data = uri
        launchIntent.action = WIDGET_LAUNCH_ACTION

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Request code 0 with FLAG_UPDATE_CURRENT means calls with the same activity, action
            // and URI share one PendingIntent.
            return PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // From Android 14 the options explicitly allow the launch to start the activity from the
        // background.
        val options = ActivityOptions.makeBasic()
        options.pendingIntentBackgroundActivityStartMode =
            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;

        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            options.toBundle()
        )
    }

    const val WIDGET_LAUNCH_ACTION = "com.galvanix.lax.action.LAUNCH"
}
