/*
 * Lets page JavaScript drive native playback and lets native code send events back to the page.
 * playStream reads a JSON payload, stores a title and isLive session that getSession later
 * returns, and starts PlayerActivity with the URL and any ids found in its path. The stop, pause,
 * resume, seek and overlayCommand methods only turn calls into PlayerActivity.command strings.
 * sendEvent goes the other way and posts a wrapped JSON message into the page on the WebView's
 * thread.
 */
package de.tortanix.player

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * JavaScript ↔ native bridge for the WebView. Methods annotated with
 * @JavascriptInterface run on a background binder thread; UI work is dispatched
 * via the Activity / WebView.
 */
class JSBridge(
    private val context: Context,
    private val webView: WebView,
) {

    /**
     * Marked volatile because armWatchlistOk writes it on the JavaScript binder thread, and this
     * makes the write visible to other threads that read it.
     */
    @Volatile var okLongPressArmed: Boolean = false

    /**
     * Starts empty, so getSession returns "{}" until a playStream call with a non-empty url.
     */
    private var currentSession: JSONObject = JSONObject()

    // ────────────────────────────────────────────────────────────────
    // Watchlist OK-long-press arming
    // ────────────────────────────────────────────────────────────────
    @JavascriptInterface
    fun armWatchlistOk(armed: Boolean) {
        okLongPressArmed = armed
    }

    // ────────────────────────────────────────────────────────────────
    // Player control
    // ────────────────────────────────────────────────────────────────
    @JavascriptInterface
    fun playStream(payloadJson: String): Boolean {
        // Any parse or launch exception is logged and returned to JavaScript as false, so it never
        // crosses the bridge.
        return try {
            val payload = JSONObject(payloadJson)
            val url = payload.optString("url", "")
            // A missing or empty url returns false before the session is replaced, so the previous
            // session stays readable.
            if (url.isEmpty()) return false

            // Session returned to JS via getSession()
            val session = JSONObject().apply {
                put("title", payload.optString("title", "Tortanix Player"))
                put("isLive", payload.optBoolean("isLive", false))
            }
            // The session is replaced before startActivity, so if the launch throws, getSession
            // already reports the new title while JavaScript gets false.
            currentSession = session

            // Extract channel/episode ids from the stream URL
            val (channelId, episodeId) = extractIds(url)

            // NEW_TASK is required to start an activity from a context that is not an Activity.
            val intent = Intent(context, PlayerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("url", url)
                putExtra("title", session.optString("title"))
                putExtra("isLive", session.optBoolean("isLive"))
                putExtra("startSec", payload.optDouble("startSec", 0.0))
                putExtra("userAgent", payload.optString("userAgent", ""))
                channelId?.let { putExtra("channelId", it) }
                episodeId?.let { putExtra("episodeId", it) }
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            android.util.Log.e("JSBridge", "playStream failed", e)
            false
        }
    }

    /**
     * Each pattern is searched on its own, so one URL can yield both ids. For example,
     * "/proxy/channel/abc123/x.m3u8" gives ("abc123", null). The id must be lowercase letters or
     * digits, so "/stream/channel/Abc" matches nothing and gives null.
     */
    private fun extractIds(url: String): Pair<String?, String?> {
        val channelRe = Regex("""/(stream|transcode|proxy)/channel/([a-z0-9]+)""")
        val episodeRe = Regex("""/(stream|transcode|proxy)/episode/([a-z0-9]+)""")
        val ch = channelRe.find(url)?.groupValues?.get(2)
        val ep = episodeRe.find(url)?.groupValues?.get(2)
        return Pair(ch, ep)
    }

    @JavascriptInterface
    fun stopStream() {
        PlayerActivity.command(context, "stop")
    }

    @JavascriptInterface
    fun pauseStream() {
        PlayerActivity.command(context, "pause")
    }

    @JavascriptInterface
    fun resumeStream() {
        PlayerActivity.command(context, "play")
    }

    @JavascriptInterface
    fun seekStream(sec: Double) {
        // The position crosses as text, so 12.5 becomes "12.5".
        PlayerActivity.command(context, "seek", sec.toString())
    }

    // ────────────────────────────────────────────────────────────────
    // mpv-style command surface
    // ────────────────────────────────────────────────────────────────
    @JavascriptInterface
    fun overlayCommand(cmdJson: String) {
        // mpv-style commands sent by the webview UI, e.g.
        //   ["cycle", "pause"]            → toggle pause
        //   ["cycle", "mute"]             → toggle mute
        //   ["cycle", "fullscreen"]       → ignored
        //   ["set_property", "volume", 0.8]
        //   ["set_property", "mute", true]
        // We map the subset with an Android equivalent and noop the rest.
        try {
            // Malformed JSON throws into the catch below and is only logged.
            val args = org.json.JSONArray(cmdJson)
            if (args.length() == 0) return
            // Subcommands not listed under cycle or set_property fall through both inner when
            // blocks with no effect and no log.
            when (args.optString(0)) {
                "cycle" -> when (args.optString(1)) {
                    "pause" -> PlayerActivity.command(context, "toggle_pause")
                    "mute" -> PlayerActivity.command(context, "toggle_mute")
                    "fullscreen" -> { /* ignored */ }
                }
                "set_property" -> when (args.optString(1)) {
                    "volume" -> PlayerActivity.command(context, "volume", args.optDouble(2).toString())
                    "mute" -> PlayerActivity.command(context, "set_mute", args.optBoolean(2).toString())
                    "pause" -> PlayerActivity.command(context, if (args.optBoolean(2)) "pause" else "play")
                }
                "vf" -> android.util.Log.i("JSBridge", "vf command ignored on Android: $cmdJson")
                else -> android.util.Log.i("JSBridge", "overlay command unhandled: ${args.optString(0)}")
            }
        } catch (e: Exception) {
            android.util.Log.w("JSBridge", "overlayCommand parse failed", e)
        }
    }

    @JavascriptInterface
    fun getSession(): String = currentSession.toString()

    @JavascriptInterface
    fun exitApp() {
        (context as? android.app.Activity)?.finishAndRemoveTask()
    }

    @JavascriptInterface
    fun setOrientation(mode: String) {
        // Returns silently when the context is not an Activity.
        val activity = context as? android.app.Activity ?: return
        // No orientation locks on TV devices
        if (MainActivity.isTvDevice(context)) return
        val orientation = when (mode) {
            "landscape" -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait"  -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else        -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // requestedOrientation is set inside runOnUiThread because bridge methods run on a binder
        // thread.
        activity.runOnUiThread { activity.requestedOrientation = orientation }
    }

    // ────────────────────────────────────────────────────────────────
    // Native → JS events, delivered via window.postMessage
    // ────────────────────────────────────────────────────────────────
    fun sendEvent(eventName: String, payload: JSONObject? = null) {
        val msg = JSONObject().apply {
            // The "__hj_event" key marks the message as a native event.
            put("__hj_event", eventName)
            put("payload", payload ?: JSONObject())
        }
        // Callers may be on any thread, so post moves the call onto the WebView's thread.
        // JSONObject.quote turns the JSON into a JavaScript string literal, so the page receives a
        // string and must parse it.
        webView.post {
            webView.evaluateJavascript(
                "window.postMessage(${JSONObject.quote(msg.toString())},'*');",
                null
            )
        }
    }
}
