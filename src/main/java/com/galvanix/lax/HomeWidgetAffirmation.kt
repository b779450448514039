package com.galvanix.lax

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

class HomeWidgetAffirmation : AppWidgetProvider() {
    companion object {
        // Android hands each broadcast to a new instance, so the handler is shared by all of them.
        private val handler = Handler(Looper.getMainLooper())
    }

    private lateinit var updateRunnable: Runnable

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // Repeats the refresh for the widgets placed at that time every 30 minutes
        // (30 * 60 * 1000 = 1,800,000 ms) on the main looper.
        updateRunnable = object : Runnable {
            override fun run() {
                appWidgetManager.getAppWidgetIds(ComponentName(context, HomeWidgetAffirmation::class.java)).forEach { appWidgetId ->
                    updateAppWidget(context, appWidgetManager, appWidgetId)
                }
                handler.postDelayed(this, 30 * 60 * 1000)
            }
        }
        // The first run follows at once, and each run then schedules the next. It replaces the
        // refresh that an earlier update started.
        handler.removeCallbacksAndMessages(null)
        handler.post(updateRunnable)
    }

    override fun onEnabled(context: Context) {
        Log.d("TAG", "Widget enabled")
    }

    override fun onDisabled(context: Context) {
        Log.d("TAG", "Widget disabled")
        handler.removeCallbacksAndMessages(null)
    }
}
