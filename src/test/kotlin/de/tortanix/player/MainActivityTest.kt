/*
 * Launches the app the way the launcher does and checks how its web shell behaves, through the
 * Robolectric shadows of the WebView, the application, the log, toasts and the DownloadManager.
 * Each test first calls launch, which fills controller, activity and web. The getters bridge and
 * lastJs read from those fields on every access, so a test can relaunch or swap the WebView and
 * keep using them. Work that the code posts to the main thread, such as broadcast relays and
 * timers, only runs once advance moves Robolectric's clock. The After hook destroys whatever
 * activity is still alive.
 */
package de.tortanix.player

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application's shadow records each activity the code starts; nextStartedActivity pops
     * them one at a time and returns null once none are left.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    private lateinit var web: WebView
    /**
     * These are getters rather than stored values, so they follow activity and web after a test
     * reassigns them, as the renderer-loss test and the second launch in some tests do.
     */
    private val bridge get() = activity.bridge
    /**
     * This is null until the WebView has evaluated any script, which is why the unarmed key check
     * uses orEmpty.
     */
    private val lastJs get() = shadowOf(web).lastEvaluatedJavascript

    /**
     * Must run before anything else touches controller, activity or web, since they are lateinit.
     * Calling it again after a destroy replaces all three, which lets one test cover both phone
     * and TV mode.
     */
    private fun launch(tv: Boolean = false) {
        controller = launchApp(tv)
        activity = controller.get()
        web = activity.webView
    }

    @After
    fun destroy() {
        // Skips tests that already destroyed the activity themselves, so the controller is never
        // destroyed twice.
        if (!activity.isDestroyed) controller.destroy()
    }

    /**
     * Minimal request stub: only the URL and the main-frame flag vary, because those are what the
     * routing and error callbacks are tested on.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartsWebShell() {
        launch()
        assertEquals(MainActivity.APP_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(shadowOf(web).getJavascriptInterface("TortanixBridge") is JSBridge)
        // The suffix depends on the device mode; with the leanback feature set, the TV suffix is
        // checked instead.
        assertTrue(web.settings.userAgentString.endsWith(" TortanixPlayerMobile/0.3.5"))
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun pageStartAndFinishInjectPolyfillForDevice() {
        launch()
        // The shadow WebView runs no page, so the client callbacks are called by hand and the
        // injected script is read back from lastJs. The phone polyfill is injected on page start,
        // and the TV variant is checked on page finish.
        shadowOf(web).webViewClient.onPageStarted(web, MainActivity.APP_URL, null)
        assertTrue(lastJs.contains("platform: 'android-mobile'"))
        assertTrue(lastJs.contains("classList.add('android-app');"))
        // Destroyed before the relaunch so that only the TV activity is left for the After hook.
        controller.destroy()

        launch(tv = true)
        assertTrue(web.settings.userAgentString.endsWith(" TortanixPlayerTV/0.3.5"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        shadowOf(web).webViewClient.onPageFinished(web, MainActivity.APP_URL)
        assertTrue(lastJs.contains("platform: 'android-tv'"))
        assertTrue(lastJs.contains("classList.add('tv-mode', 'android-app')"))
        assertTrue(lastJs.contains("bridge.playStream(JSON.stringify(payload))"))
    }

    @Test
    fun appHostsStayOtherHostsOpenExternally() {
        launch()
        val client = shadowOf(web).webViewClient
        // Both the bare app host and a www host written in mixed case stay in the WebView (false),
        // so host matching ignores case and allows the www prefix.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://streamportal.example/serie/1")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.Streamportal-Intl.example/")))
        assertNull(shadowOf(app).nextStartedActivity)
        // The second URL's host only begins with the app host and goes on to another domain. It
        // must still open externally, so the match is on the whole host and not on a prefix.
        for (url in listOf("https://other.example/x", "https://streamportal.example.evil.test/")) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // From here on the shadow refuses to start activities that no app resolves. The client
        // still returns true and starts nothing, so a link with no handler is kept out of the
        // WebView and the failure does not surface.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/x")))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun lostRendererGetsNewWebViewAndMainFrameErrorsAreLogged() {
        launch()
        val dead = web
        // A different page is loaded first, so the check that the new view starts at APP_URL shows
        // it reloads the app URL and not the last page.
        dead.loadUrl("https://streamportal.example/elsewhere")
        // Returning true tells WebView that the app handled the crash.
        assertTrue(shadowOf(dead).webViewClient.onRenderProcessGone(dead, null))
        // The replacement view is set up in posted work, which only runs once the looper is
        // drained.
        advance(0)
        activity = controller.get()
        web = activity.webView
        assertTrue(shadowOf(dead).wasDestroyCalled())
        assertTrue(web !== dead && shadowOf(web).getJavascriptInterface("TortanixBridge") is JSBridge)
        assertEquals(MainActivity.APP_URL, shadowOf(web).lastLoadedUrl)

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        ShadowLog.clear()
        // An error on a subresource (mainFrame false) is not logged. Only the main-frame error
        // below produces exactly one log line, holding the code and the description.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://cdn.example/a.js", false), error)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").isEmpty())
        shadowOf(web).webViewClient.onReceivedError(web, request(MainActivity.APP_URL), error)
        assertTrue(ShadowLog.getLogsForTag("MainActivity").single().msg.contains("-2 net::ERR_NAME_NOT_RESOLVED"))
    }

    @Test
    fun pageDownloadsAreQueuedWithCookieAndUserAgent() {
        launch()
        val url = "https://streamportal.example/files/TortanixPlayer-0.3.6.apk"
        // Set before the download starts, so that the queued request must pick it up from
        // CookieManager.
        CookieManager.getInstance().setCookie(url, "session=abc")
        // The arguments are the URL, the user agent "ua", no content disposition, no MIME type and
        // length 0. The title still comes from the last path segment and the MIME type from the
        // .apk extension, and the User-Agent header is the WebView's own rather than the "ua"
        // argument.
        shadowOf(web).downloadListener.onDownloadStart(url, "ua", null, null, 0)
        val dm = app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(dm).requestCount)
        val req = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals("TortanixPlayer-0.3.6.apk", req.title)
        assertEquals("application/vnd.android.package-archive", req.mimeType)
        val headers = req.requestHeaders.associate { it.first to it.second }
        assertEquals("session=abc", headers["Cookie"])
        assertEquals(web.settings.userAgentString, headers["User-Agent"])
        assertEquals("⬇ Lade TortanixPlayer-0.3.6.apk…", ShadowToast.getTextOfLatestToast())

        // DownloadManager.Request accepts only http and https URIs. The ftp URL is therefore not
        // queued, the count stays at 1 and a failure toast is shown instead.
        shadowOf(web).downloadListener.onDownloadStart("ftp://files.example/a.zip", "ua", null, "application/zip", 0)
        assertEquals(1, shadowOf(dm).requestCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download fehlgeschlagen:"))
    }

    @Test
    fun backWalksHistoryThenCloses() {
        launch()
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        // With history available, back calls goBack once and the activity stays open. Without
        // history, the same key finishes it.
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playerBroadcastsReachThePage() {
        launch()
        val lbm = LocalBroadcastManager.getInstance(app)
        // The local broadcast is handled on the main thread, so advance(0) is needed before its
        // script shows up in lastJs.
        lbm.sendBroadcast(Intent("de.tortanix.player.PLAYER_ENDED").putExtra("episodeId", "ep7"))
        advance(0)
        assertTrue(lastJs.contains("'oparis:episode-ended'") && lastJs.contains("episodeId: \"ep7\""))
        lbm.sendBroadcast(Intent("de.tortanix.player.PLAYER_CLOSED"))
        advance(0)
        assertTrue(lastJs.contains("'oparis:player-closed'") && lastJs.contains("__hj_event: 'mpv:closed'"))
        // PLAYER_ENDED without an episodeId is reported to the page as player-closed, not as
        // episode-ended.
        lbm.sendBroadcast(Intent("de.tortanix.player.PLAYER_ENDED"))
        advance(0)
        assertTrue(lastJs.contains("'oparis:player-closed'"))
    }

    @Test
    fun armedOkKeyClicksOrLongPressToggles() {
        launch()
        val ok = KeyEvent.KEYCODE_DPAD_CENTER
        // When not armed, the OK key is not turned into a click on the focused element.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, ok))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, ok))
        assertFalse(lastJs.orEmpty().contains("e.click()"))

        // Once armed, OK's DOWN is consumed. Releasing it after 300 ms counts as a short press and
        // clicks, and the extra 600 ms afterwards does not turn it into a toggle, so the
        // long-press timer is cancelled on UP.
        bridge.armWatchlistOk(true)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, ok)))
        advance(300)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, ok)))
        assertTrue(lastJs.contains("e.click()"))
        advance(600)
        assertTrue(lastJs.contains("e.click()"))

        // Holding for 600 ms fires the toggle without a release, and the UP that follows adds no
        // click. The long-press threshold therefore lies above 300 ms and at most 600 ms.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, ok))
        advance(600)
        assertTrue(lastJs.contains("window.__tvFocusedToggle"))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, ok))
        assertTrue(lastJs.contains("window.__tvFocusedToggle"))

        // The media play/pause key is forwarded as a synthetic Space keydown, which the page
        // handles like the space bar.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        assertTrue(lastJs.contains("new KeyboardEvent('keydown',{key:' ',code:'Space'})"))
    }

    @Test
    fun webViewFollowsLifecycleAndReceiversGoOnDestroy() {
        launch()
        controller.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        controller.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        controller.pause().stop().destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
        val lbm = LocalBroadcastManager.getInstance(app)
        // sendBroadcast returns false when no receiver matches, so both false results show that
        // the two player receivers were unregistered on destroy.
        assertFalse(lbm.sendBroadcast(Intent("de.tortanix.player.PLAYER_ENDED").putExtra("episodeId", "x")))
        assertFalse(lbm.sendBroadcast(Intent("de.tortanix.player.PLAYER_CLOSED")))
    }

    @Test
    fun playStreamOpensPlayerAndKeepsSession() {
        launch()
        // The episodeId "ab12" is the path segment after /episode/, without the query. isLive
        // defaults to false and startSec keeps its fraction as a double. The session JSON holds
        // only the title and the live flag.
        assertTrue(bridge.playStream("""{"url":"https://media.example/stream/episode/ab12?x=1","title":"Folge 1","startSec":42.5,"userAgent":"UA/1"}"""))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        assertEquals("https://media.example/stream/episode/ab12?x=1", intent.getStringExtra("url"))
        assertEquals("Folge 1", intent.getStringExtra("title"))
        assertFalse(intent.getBooleanExtra("isLive", true))
        assertEquals(42.5, intent.getDoubleExtra("startSec", 0.0), 0.0)
        assertEquals("UA/1", intent.getStringExtra("userAgent"))
        assertEquals("ab12", intent.getStringExtra("episodeId"))
        assertFalse(intent.hasExtra("channelId"))
        assertEquals("""{"title":"Folge 1","isLive":false}""", bridge.getSession())

        // A /channel/ path sets channelId to the segment after it ("ch9"). With no title given,
        // the session falls back to the default title shown.
        assertTrue(bridge.playStream("""{"url":"https://media.example/proxy/channel/ch9/x","isLive":true}"""))
        assertEquals("ch9", shadowOf(app).nextStartedActivity.getStringExtra("channelId"))
        assertEquals("""{"title":"Tortanix Player","isLive":true}""", bridge.getSession())
        // An empty url and text that is not JSON both return false, start nothing and leave the
        // previous session as it was.
        assertFalse(bridge.playStream("""{"url":"","title":"leer"}"""))
        assertFalse(bridge.playStream("kein json"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("""{"title":"Tortanix Player","isLive":true}""", bridge.getSession())
    }

    @Test
    fun orientationAndExitFromThePage() {
        launch()
        // On a phone, "landscape" maps to the sensor-driven landscape mode and "auto" to
        // unspecified.
        bridge.setOrientation("landscape")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge.setOrientation("auto")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        bridge.exitApp()
        assertTrue(activity.isFinishing)
        controller.destroy()

        launch(tv = true)
        // In TV mode, a request for portrait is ignored and the orientation stays fixed landscape.
        bridge.setOrientation("portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun sendEventPostsMessageToPage() {
        launch()
        bridge.sendEvent("mpv:time", JSONObject().put("sec", 12))
        // sendEvent posts its script to the main thread, so the looper must run before lastJs
        // holds it.
        advance(0)
        // The script has the form window.postMessage(<JS string literal>,'*'). After the wrapper
        // is stripped, JSONTokener reads the literal as a JSON string, and that string in turn is
        // the JSON message with __hj_event and payload, so the message is encoded twice.
        val literal = lastJs.removePrefix("window.postMessage(").removeSuffix(",'*');")
        val msg = JSONObject(JSONTokener(literal).nextValue() as String)
        assertEquals("mpv:time", msg.getString("__hj_event"))
        assertEquals(12, msg.getJSONObject("payload").getInt("sec"))
    }
}
