/*
 * Plays real streams from a local MediaServer and checks what PlayerActivity fetches and reports
 * and how it reacts to keys and bridge commands. Each play goes through the main activity's bridge
 * and then builds PlayerActivity from the intent that playStream started, as the app does.
 * ExoPlayer's playback thread runs in real time while the main looper runs on Robolectric's clock,
 * so waitUntil alternates advancing the clock with short real sleeps, and settle waits for the
 * playback thread to catch up. The server's request log is the main evidence for fallbacks,
 * retries and progress reports.
 */
package de.tortanix.player

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server answers with 200 s of silent audio, which is where durationSec 200 in the
     * progress report comes from.
     */
    private val server = MediaServer(200)
    /**
     * main is created on the first play of a test and reused after that. screen is replaced on
     * each play, so tests destroy the previous player before calling play again.
     */
    private var main: ActivityController<Activity>? = null
    private var screen: ActivityController<PlayerActivity>? = null

    @After
    fun tearDown() {
        // The player is destroyed while the main activity is still alive, before the server is
        // stopped.
        screen?.let { if (!it.get().isDestroyed) it.destroy() }
        main?.let { if (!it.get().isDestroyed) it.destroy() }
        server.close()
    }

    /** The page calls playStream on the bridge; the intent that it sends starts the player. */
    private fun play(payload: String, tv: Boolean = false): PlayerActivity {
        // tv only takes effect on a test's first play, because later plays reuse the same main
        // activity.
        if (main == null) main = launchApp(tv)
        assertTrue(main!!.get().bridge.playStream(payload))
        // nextStartedActivity pops the intent that playStream started, and setup runs the player
        // through create, start and resume.
        screen = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        return screen!!.get()
    }

    /**
     * The player's content root is a ViewGroup whose first child is the PlayerView.
     */
    private val PlayerActivity.view get() = (contentChild() as ViewGroup).getChildAt(0) as PlayerView
    private val PlayerActivity.exo get() = view.player!!

    private fun waitUntil(condition: () -> Boolean) {
        // The 20-second real-time limit lets a stuck condition fail the test. Each round moves the
        // main clock 10 ms and sleeps 5 ms so the playback thread can progress.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            advance(10)
            Thread.sleep(5)
        }
    }

    private fun PlayerActivity.awaitReady() = waitUntil { exo.playbackState == Player.STATE_READY }

    /** Waits in real time until the playback thread has applied what was sent to it, such as a pause. */
    private fun PlayerActivity.settle() {
        advance(0)
        (exo as ExoPlayer).createMessage { _, _ -> }.send().blockUntilDelivered()
        advance(0)
    }

    private fun PlayerActivity.button(description: String): TextView {
        val found = ArrayList<View>()
        // Buttons are found by content description, and each description must match exactly one
        // view.
        contentChild().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        return found.single() as TextView
    }

    @Test
    fun playsStreamWithUserAgentCookieAndStartPosition() {
        // The cookie is set for the server's origin, so the player's request must carry it.
        CookieManager.getInstance().setCookie(server.base, "sid=42")
        val player = play("""{"url":"${server.base}/stream/episode/e1","title":"E1","startSec":120,"userAgent":"TortanixWeb/1"}""")
        player.awaitReady()
        val request = server.requests.first()
        assertEquals("/stream/episode/e1", request.uri)
        assertEquals("TortanixWeb/1", request.userAgent)
        assertEquals("sid=42", request.cookie)
        // startSec 120 becomes 120_000 ms, and up to one more second of playback is allowed.
        assertTrue(player.exo.currentPosition in 120_000..121_000)
        assertTrue(player.exo.isPlaying)

        val aspect = player.button("Seitenverhältnis ändern")
        assertEquals("Format: Original", aspect.text)
        // Each click moves the mode on: Original, then Vollbild (zoom), Strecken (fill) and back
        // to Original (fit), and the label follows the mode.
        for ((label, mode) in listOf("Vollbild" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "Strecken" to AspectRatioFrameLayout.RESIZE_MODE_FILL, "Original" to AspectRatioFrameLayout.RESIZE_MODE_FIT)) {
            aspect.performClick()
            assertEquals("Format: $label", aspect.text)
            assertEquals(mode, player.view.resizeMode)
        }
        player.button("Zurück").performClick()
        assertTrue(player.isFinishing)

        screen!!.destroy()
        server.requests.clear()
        // A blank userAgent counts as missing, so the player's default agent string is sent
        // instead.
        play("""{"url":"${server.base}/stream/episode/e2","userAgent":" "}""")
        waitUntil { server.requests.isNotEmpty() }
        assertEquals("VLC/3.0.20 LibVLC/3.0.20", server.requests.first().userAgent)

        // An intent without a url makes the player finish during create.
        val noUrl = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)).create()
        assertTrue(noUrl.get().isFinishing)
    }

    @Test
    fun failingEpisodeSwitchesOnceToTranscodeAtPositionThenCloses() {
        server.failing += listOf("/stream/", "/transcode/")
        val player = play("""{"url":"${server.base}/stream/episode/e3?q=1","startSec":30}""")
        waitUntil { player.isFinishing }
        // The failed episode is retried once with /stream/ swapped for /transcode/, the query kept
        // and t=30 appended from startSec. When that fails too, the player closes without a third
        // request.
        assertEquals(listOf("/stream/episode/e3?q=1", "/transcode/episode/e3?q=1&t=30"), server.requests.map { it.uri })
    }

    @Test
    fun failingLiveGoesToHlsTranscodeThenRetriesWithBackOffAndCloses() {
        server.failing += listOf("/stream/", "/transcode/")
        val player = play("""{"url":"${server.base}/stream/channel/ch1?token=x","isLive":true}""")
        waitUntil { server.requestsTo("/transcode/").size == 1 }
        // For a live channel the fallback drops the token query and asks for an HLS playlist under
        // /transcode/live/ch1.
        assertEquals("/transcode/live/ch1/index.m3u8", server.requestsTo("/transcode/").single().uri)
        // Still a single transcode request after 500 ms of clock plus 300 ms of real time, so the
        // first retry waits longer than 500 ms.
        advance(500)
        Thread.sleep(300)
        assertEquals(1, server.requestsTo("/transcode/").size)
        waitUntil { player.isFinishing }
        // One first try plus five retries make six playlist requests before the player closes. The
        // original stream is requested only once.
        assertEquals(6, server.requestsTo("/transcode/live/ch1/index.m3u8").size)
        assertEquals(1, server.requestsTo("/stream/").size)
    }

    @Test
    fun stalledStreamWithoutTranscodeIsPreparedAgain() {
        // A /media/ path has no transcode form, so the stall handling can only prepare the same
        // URL again.
        val player = play("""{"url":"${server.base}/media/e7"}""")
        player.awaitReady()
        // The position all but stands still while playing, as in a stalled stream.
        player.exo.setPlaybackSpeed(0.000001f)
        player.exo.seekTo(5_000)
        player.settle()
        player.awaitReady()
        // 16 s of clock pass with the position frozen at 5 s, which counts as a stall and triggers
        // a fresh prepare.
        repeat(8) { advance(2_000) }
        waitUntil { server.requests.size == 2 && player.exo.playbackState == Player.STATE_READY }
        assertEquals(listOf("/media/e7", "/media/e7"), server.requests.map { it.uri })
        // After the second prepare, playback resumes at the stalled position of 5 000 ms.
        assertTrue(player.exo.isPlaying && player.exo.currentPosition == 5_000L)
    }

    @Test
    fun endedLiveStreamReconnectsAfterBackOff() {
        // A 2-second file makes the live stream end almost at once.
        MediaServer(2).use { live ->
            val player = play("""{"url":"${live.base}/stream/channel/ch2","isLive":true}""")
            waitUntil { player.exo.playbackState == Player.STATE_ENDED }
            // Still one request after 900 ms of clock plus 300 ms of real time, so the reconnect
            // back-off is longer than 900 ms.
            advance(900)
            Thread.sleep(300)
            assertEquals(1, live.requests.size)
            waitUntil { live.requests.size == 2 && player.exo.playbackState == Player.STATE_READY }
            assertEquals(listOf("/stream/channel/ch2", "/stream/channel/ch2"), live.requests.map { it.uri })
            // The end of a live stream leads to a reconnect and does not close the player.
            assertFalse(player.isFinishing)
        }
    }

    @Test
    fun endedEpisodeTellsThePageAndEveryCloseToo() {
        // A 3-second episode ends on its own. Its end finishes the player and reports episodeId e9
        // to the page, and destroying it afterwards still sends player-closed.
        MediaServer(3).use { short ->
            val player = play("""{"url":"${short.base}/stream/episode/e9"}""")
            val page = shadowOf(main!!.get().webView)
            waitUntil { player.isFinishing }
            advance(0)
            assertTrue(page.lastEvaluatedJavascript.contains("episodeId: \"e9\""))
            screen!!.destroy()
            advance(0)
            assertTrue(page.lastEvaluatedJavascript.contains("'oparis:player-closed'"))
        }
    }

    @Test
    fun bridgeCommandsDriveThePlayer() {
        val player = play("""{"url":"${server.base}/stream/episode/e4"}""")
        player.awaitReady()
        val bridge = main!!.get().bridge
        // Runs the command, drains the main looper so posted player calls take effect, then
        // asserts.
        fun check(command: () -> Unit, condition: () -> Boolean) {
            command()
            advance(0)
            assertTrue(condition())
        }
        // Volume 0 to 100 maps to 0 to 1, so 50 becomes 0.5. A value of 250 is clamped to 1, and a
        // missing value leaves the volume as it is.
        check({ bridge.overlayCommand("""["set_property","volume",50]""") }) { player.exo.volume == 0.5f }
        check({ bridge.overlayCommand("""["set_property","volume",250]""") }) { player.exo.volume == 1f }
        check({ bridge.overlayCommand("""["set_property","volume"]""") }) { player.exo.volume == 1f }
        // Cycling mute switches between 0 and the earlier volume (1 here). The explicit mute
        // property sets the same two states.
        check({ bridge.overlayCommand("""["cycle","mute"]""") }) { player.exo.volume == 0f }
        check({ bridge.overlayCommand("""["cycle","mute"]""") }) { player.exo.volume == 1f }
        check({ bridge.overlayCommand("""["set_property","mute",true]""") }) { player.exo.volume == 0f }
        check({ bridge.overlayCommand("""["set_property","mute",false]""") }) { player.exo.volume == 1f }
        check({ bridge.pauseStream() }) { !player.exo.playWhenReady }
        check({ bridge.resumeStream() }) { player.exo.playWhenReady }
        check({ bridge.overlayCommand("""["cycle","pause"]""") }) { !player.exo.playWhenReady }
        check({ bridge.overlayCommand("""["set_property","pause",false]""") }) { player.exo.playWhenReady }
        // Seconds become milliseconds: 90.5 lands at 90 500 ms. NaN is ignored and leaves the
        // position alone.
        check({ bridge.seekStream(90.5) }) { player.exo.currentPosition in 90_500L..91_000L }
        check({ bridge.seekStream(Double.NaN) }) { player.exo.currentPosition in 90_500L..91_000L }
        // fullscreen changes neither pause nor volume, and text that is not JSON is ignored
        // without closing the player.
        check({ bridge.overlayCommand("""["cycle","fullscreen"]""") }) { player.exo.playWhenReady && player.exo.volume == 1f }
        check({ bridge.overlayCommand("kein json") }) { player.exo.playWhenReady && !player.isFinishing }
        check({ bridge.stopStream() }) { player.isFinishing }
    }

    private fun PlayerActivity.key(code: Int): Boolean {
        // Returns whether DOWN was consumed, and drains the looper after UP so that posted seeks
        // and toggles have taken effect.
        val handled = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        advance(0)
        return handled
    }

    /** Presses [code] once the controller has hidden, as after its timeout. */
    private fun PlayerActivity.keyWithControllerHidden(code: Int): Boolean {
        // The extra second of clock lets the hide finish, so the key goes to the activity's own
        // handling and not to the controller.
        view.hideController()
        advance(1_000)
        return key(code)
    }

    @Test
    fun tvRemoteKeysControlPlaybackWithControllerHidden() {
        val player = play("""{"url":"${server.base}/stream/episode/e6","startSec":60}""", tv = true)
        player.awaitReady()
        player.view.showController()
        // With the controller showing, back only hides it and the player stays open.
        assertTrue(player.key(KeyEvent.KEYCODE_BACK))
        assertFalse(player.view.isControllerFullyVisible)
        assertFalse(player.isFinishing)

        // With the controller hidden, center and play/pause toggle playback, and the media pause
        // and play keys set it directly.
        player.keyWithControllerHidden(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player.exo.playWhenReady)
        player.keyWithControllerHidden(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(player.exo.playWhenReady)
        player.keyWithControllerHidden(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(player.exo.playWhenReady)
        player.keyWithControllerHidden(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(player.exo.playWhenReady)
        // Pausing and settling freeze the position, so the seek steps can be checked exactly:
        // right adds 10 000 ms and rewind takes the same amount off.
        player.keyWithControllerHidden(KeyEvent.KEYCODE_MEDIA_PAUSE)
        player.settle()
        val at = player.exo.currentPosition
        player.keyWithControllerHidden(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(at + 10_000, player.exo.currentPosition)
        player.keyWithControllerHidden(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(at, player.exo.currentPosition)
        // Up is consumed even though it has no visible effect here, and back with the controller
        // hidden closes the player.
        assertTrue(player.keyWithControllerHidden(KeyEvent.KEYCODE_DPAD_UP))
        player.keyWithControllerHidden(KeyEvent.KEYCODE_BACK)
        assertTrue(player.isFinishing)

        screen!!.destroy()
        // This play reuses the TV main activity, so the keys behave as on TV. On a live stream,
        // right does not move the position.
        val live = play("""{"url":"${server.base}/stream/channel/ch3","isLive":true}""")
        live.awaitReady()
        live.exo.playWhenReady = false
        live.settle()
        val liveAt = live.exo.currentPosition
        live.keyWithControllerHidden(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(liveAt, live.exo.currentPosition)
    }

    @Test
    fun pausedEpisodeReportsProgressOnlyWithCookies() {
        // Points progress reports at the test server. It is cleared in finally so that later tests
        // do not inherit it.
        System.setProperty("tortanix.progressBaseUrl", server.base)
        try {
            val payload = """{"url":"${server.base}/stream/episode/e5","startSec":120}"""
            val silent = play(payload)
            silent.awaitReady()
            // Without a cookie for the server, neither 31 s of play nor closing sends a report.
            advance(31_000)
            screen!!.destroy()
            Thread.sleep(300)
            assertTrue(server.requestsTo("/api/").isEmpty())

            CookieManager.getInstance().setCookie(server.base, "sid=7")
            val player = play(payload)
            player.awaitReady()
            main!!.get().bridge.pauseStream()
            player.settle()
            // After the pause nothing is sent by 29 s of clock, and a report goes out once 30 s
            // are reached. It carries the cookie, the paused position of 120 and the file's 200 s
            // duration.
            advance(29_000)
            Thread.sleep(300)
            assertTrue(server.requestsTo("/api/").isEmpty())
            advance(1_000)
            waitUntil { server.requestsTo("/api/").isNotEmpty() }
            val report = server.requestsTo("/api/").single()
            assertEquals("POST /api/v1/progress sid=7", "${report.method} ${report.uri} ${report.cookie}")
            assertEquals("""{"episodeId":"e5","positionSec":120,"durationSec":200}""", report.body)
            screen!!.destroy()
            // Closing the player sends one more report, making two in total.
            waitUntil { server.requestsTo("/api/v1/progress").size == 2 }
        } finally {
            System.clearProperty("tortanix.progressBaseUrl")
        }
    }
}
