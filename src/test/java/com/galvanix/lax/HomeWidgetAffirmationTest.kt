/*
 * Checks the affirmation home widget under Robolectric by writing JSON entries and a background
 * URL into the plugin's preferences, adding widgets through the shadow AppWidgetManager and
 * reading the inflated views back. Each test stores data before it adds widgets, because the
 * update that runs when a widget is added reads those preferences. The main looper is idled, or
 * advanced in fake time, so that queued updates and timed refreshes actually run. A local HTTP
 * server serves one PNG and one non-image body to cover both a fetched background and a failed
 * fetch.
 */
package com.galvanix.lax

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import es.antonborri.home_widget.HomeWidgetPlugin
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Native graphics mode makes the served PNG decode into a bitmap with its real size, which the
 * background test checks.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeWidgetAffirmationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    private val mainLooper = shadowOf(Looper.getMainLooper())
    /**
     * The title and quote expected whenever no usable entry is stored, in the same order that
     * shown returns them.
     */
    private val defaultText = listOf("نية افتراضية", "نص التوكيد الافتراضي")

    /**
     * Writing null removes the key, which gives the missing-data case; commit writes
     * synchronously, so the next widget update sees the new values.
     */
    private fun store(data: String?, background: String? = null) {
        HomeWidgetPlugin.getData(context).edit()
            .putString("affirmation_data", data)
            .putString("affirmation_background", background)
            .commit()
    }

    /**
     * For example, entries(1, 2) gives a JSON array of two objects with ids "1" and "2".
     */
    private fun entries(vararg numbers: Int) = numbers.joinToString(",", "[", "]") {
        """{"id":"$it","intention":"intention $it","affirmation":"affirmation $it"}"""
    }

    /**
     * Idling runs the update queued for the new widgets, so their views are filled in before the
     * test reads them.
     */
    private fun addWidgets(count: Int = 1): IntArray {
        val ids = widgets.createWidgets(HomeWidgetAffirmation::class.java, R.layout.home_widget_affirmation, count)
        mainLooper.idle()
        return ids
    }

    private fun broadcast(intent: Intent) {
        // The explicit component makes the broadcast reach the widget provider itself.
        context.sendBroadcast(intent.setComponent(ComponentName(context, HomeWidgetAffirmation::class.java)))
        mainLooper.idle()
    }

    private fun entry(n: Int) = listOf("intention $n", "affirmation $n")

    /**
     * Gives [title, quote], the same shape as entry(n) and defaultText.
     */
    private fun shown(id: Int) = listOf(R.id.widget_title, R.id.widget_quote)
        .map { widgets.getViewFor(id).findViewById<TextView>(it)!!.text.toString() }

    private fun background(id: Int) =
        widgets.getViewFor(id).findViewById<ImageView>(R.id.widget_background)!!.drawable

    @Test
    fun launcherIntentStartsMainActivity() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isFinishing)
    }

    @Test
    fun eachWidgetShowsOneStoredEntry() {
        store(entries(1, 2, 3))
        // Five widgets and three entries: each widget only has to show one stored entry, not a
        // particular one.
        addWidgets(5).forEach { assertTrue(shown(it) in (1..3).map(::entry)) }
    }

    @Test
    fun missingEmptyOrBadDataShowsTheDefault() {
        // The second object lacks its affirmation, and the default text is still expected even
        // though the first object is complete.
        val lacksKey = """[{"id":"1","intention":"a","affirmation":"b"},{"id":"2","intention":"c"}]"""
        listOf(null, "[]", "{not json", lacksKey).forEach {
            store(it)
            // The stored input is the assertion message, so a failure names the case that broke.
            assertEquals(it, defaultText, shown(addWidgets()[0]))
        }
    }

    @Test
    fun backgroundIsFetchedAndAFailedFetchLeavesIt() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Port 0 lets the system choose a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/bg.png") png.toByteArray() else "not an image".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            store(entries(1), "$url/broken")
            val failed = addWidgets()[0]
            // The fetch runs off the main thread; sleeping and then idling lets any result reach
            // the view.
            Thread.sleep(1000)
            mainLooper.idle()
            assertFalse(background(failed) is BitmapDrawable)

            store(entries(1), "$url/bg.png")
            val fetched = addWidgets()[0]
            // Polls for at most 100 × 50 ms, which is 5 seconds.
            for (i in 1..100) {
                if (background(fetched) is BitmapDrawable) break
                Thread.sleep(50)
                mainLooper.idle()
            }
            // A width of 7 shows that the served 7×5 image was used.
            assertEquals(7, (background(fetched) as BitmapDrawable).bitmap.width)
            assertEquals(entry(1), shown(fetched))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun widgetsPickAgainEveryThirtyMinutes() {
        store(entries(1))
        val id = addWidgets()[0]
        store(entries(2))
        // At 29 minutes the old entry remains; one more minute, making 30, brings in the new one.
        mainLooper.idleFor(Duration.ofMinutes(29))
        assertEquals(entry(1), shown(id))
        mainLooper.idleFor(Duration.ofMinutes(1))
        assertEquals(entry(2), shown(id))

        // A further update for the same widget replaces the running refresh, not adds another.
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The log is cleared so that only updates inside the next 30 minutes are counted.
        ShadowLog.clear()
        mainLooper.idleFor(Duration.ofMinutes(30))
        assertEquals(1, ShadowLog.getLogsForTag("HomeWidgetAffirmation").count { it.msg == "Updating widget $id" })
    }

    @Test
    fun disablingStopsTheRefresh() {
        store(entries(1))
        val id = addWidgets()[0]
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        store(entries(2))
        // An hour would cover two refresh periods, yet entry 1 is still expected after disabling.
        mainLooper.idleFor(Duration.ofHours(1))
        assertEquals(entry(1), shown(id))
    }

    @Test
    fun tappingTheWidgetOpensMainActivity() {
        store(entries(1))
        widgets.getViewFor(addWidgets()[0]).findViewById<ImageView>(R.id.widget_background)!!.performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The action marks the activity launch as coming from the widget.
        assertEquals(WidgetLaunchIntent.WIDGET_LAUNCH_ACTION, started.action)
    }
}
