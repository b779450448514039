/*
 * Draws the home-screen affirmation widget from data stored through the HomeWidgetPlugin
 * preferences. Each update reads a JSON array of affirmations and a background URL, shows one
 * random entry as title and quote, and falls back to built-in texts when data is missing, empty or
 * unreadable. A shared main-looper handler repeats this for every placed widget until the last one
 * is removed, and a background image is downloaded off the main thread and sent as a second
 * update.
 */
package com.galvanix.lax

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetPlugin

import java.net.URL
import java.util.Random

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

class HomeWidgetAffirmation : AppWidgetProvider() {
    companion object {
        // Android hands each broadcast to a new instance, so the handler is shared by all of them.
        private val handler = Handler(Looper.getMainLooper())
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }

        // Repeats the refresh for the widgets placed at that time every 30 minutes
        // (30 * 60 * 1000 = 1,800,000 ms) on the main looper.
        val updateRunnable = object : Runnable {
            override fun run() {
                // The ids are looked up again on each run, so widgets added or removed since the
                // loop began are covered.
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
        // Android calls this when the last widget is removed; clearing the handler ends the loop,
        // which would otherwise keep reposting itself.
        handler.removeCallbacksAndMessages(null)
    }
}

/**
 * Preference keys for the affirmation JSON and the background URL; the stored widget data must use
 * the same names.
 */
private const val DATA_KEY = "affirmation_data"
private const val BACKGROUND_KEY = "affirmation_background"
private const val TAG = "HomeWidgetAffirmation"

/**
 * Fills a RemoteViews and hands it to the manager; the final update is sent on every path, with
 * fallback texts after any failure.
 */
internal fun updateAppWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int
) {
    Log.d(TAG, "Updating widget $appWidgetId")

    val views = RemoteViews(context.packageName, R.layout.home_widget_affirmation)
    // Tapping the background opens MainActivity through the shared launch intent.
    views.setOnClickPendingIntent(
        R.id.widget_background,
        WidgetLaunchIntent.getActivity(context, MainActivity::class.java)
    )

    // Shown when no JSON is stored, when parsing yields no entries, or when reading the data
    // throws.
    val defaultAffirmation = AffirmationModel(
        id = "default",
        intention = "نية افتراضية",
        affirmation = "نص التوكيد الافتراضي"
    )

    try {
        val widgetData: SharedPreferences = HomeWidgetPlugin.getData(context)

        val jsonData = widgetData.getString(DATA_KEY, null)
        val backgroundUrl = widgetData.getString(BACKGROUND_KEY, null) // جلب رابط الخلفية

        // The background URL is only used inside this branch, so without JSON data no image is
        // loaded.
        if (jsonData != null) {
            val affirmations = parseAffirmations(jsonData)

            val randomAffirmation = if (affirmations.isNotEmpty()) {
                // nextInt(size) returns 0 to size - 1, so with three entries the index is 0, 1 or
                // 2.
                affirmations[Random().nextInt(affirmations.size)]
            } else {
                defaultAffirmation
            }

            // تحديث النصوص
            views.setTextViewText(R.id.widget_title, randomAffirmation.intention)
            views.setTextViewText(R.id.widget_quote, randomAffirmation.affirmation)

            // تحديث صورة الخلفية إذا كان الرابط موجودًا
            if (!backgroundUrl.isNullOrEmpty()) {
                // The download is not awaited; the text-only update at the end of this function is
                // sent without it, and later the same views object, now holding the bitmap, is
                // sent again on the main thread.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val bitmap = loadBitmapFromUrl(backgroundUrl)
                        withContext(Dispatchers.Main) {
                            // A null bitmap, from a failed download or undecodable data, sends no
                            // second update.
                            if (bitmap != null) {
                                views.setImageViewBitmap(R.id.widget_background, bitmap)
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error loading background image: ${e.message}")
                    }
                }
            }
        } else {
            // في حال كانت البيانات غير متوفرة
            views.setTextViewText(R.id.widget_title, defaultAffirmation.intention)
            views.setTextViewText(R.id.widget_quote, defaultAffirmation.affirmation)
        }
    } catch (e: Exception) {
        // Any failure reading the preferences ends here, and the texts are reset to the defaults
        // before the final update.
        Log.e(TAG, "Error updating widget: ${e.message}")
        views.setTextViewText(R.id.widget_title, defaultAffirmation.intention)
        views.setTextViewText(R.id.widget_quote, defaultAffirmation.affirmation)
    }

    appWidgetManager.updateAppWidget(appWidgetId, views)
}

/**
 * getString throws on a missing field, so one bad element discards the whole list; three objects
 * with the second lacking intention give an empty list and the default is shown.
 */
private fun parseAffirmations(jsonString: String): List<AffirmationModel> {
    return try {
        val affirmations = mutableListOf<AffirmationModel>()
        val jsonArray = JSONArray(jsonString)

        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            affirmations.add(
                AffirmationModel(
                    id = jsonObject.getString("id"),
                    intention = jsonObject.getString("intention"),
                    affirmation = jsonObject.getString("affirmation")
                )
            )
        }

        affirmations
    } catch (e: Exception) {
        Log.e(TAG, "Error parsing JSON: ${e.message}")
        emptyList()
    }
}
/**
 * Returns null for a malformed URL, a connect or read over five seconds, a stream failure or
 * undecodable data; use closes the stream either way.
 */
private suspend fun loadBitmapFromUrl(url: String): Bitmap? {
    return withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection()
            connection.connectTimeout = 5000 // وقت انتظار الاتصال
            connection.readTimeout = 5000    // وقت انتظار القراءة
            connection.connect()
            val inputStream = connection.getInputStream()
            inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading image: ${e.message}")
            null
        }
    }
}
