/*
 * Plays the stream URL from the launching intent full screen with Media3, and adds touch buttons
 * only when the device is not a TV. onCreate builds the player through buildPlayer, using cookies
 * from the WebView cookie store, then starts several main-thread timers: a black-screen check, a
 * stuck detector and an optional VOD progress reporter. It also registers a receiver for local
 * broadcast commands, which other code sends through command(). Errors, black screens and hard
 * stalls first try switchToTranscode, which rewrites a "/stream/" URL to a "/transcode/" route
 * once per activity. After that, live playback retries with exponential back-off and VOD closes;
 * onDestroy cancels the timers, sends a last report and releases the player.
 */
package de.tortanix.player

import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-App-Player basierend auf Media3/ExoPlayer.
 */
class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Only receivers registered through LocalBroadcastManager in this process see this action;
         * the receiver here is registered in registerCommandReceiver.
         */
        const val ACTION_COMMAND = "de.tortanix.player.PLAYER_COMMAND"

        /**
         * Values for EXTRA_CMD. volume takes 0 to 100 in EXTRA_CMD_ARG, seek takes seconds,
         * set_mute takes "true" or "false", and the rest ignore the argument.
         */
        const val CMD_VOLUME = "volume"
        const val CMD_TOGGLE_MUTE = "toggle_mute"
        const val CMD_SET_MUTE = "set_mute"
        const val CMD_TOGGLE_PAUSE = "toggle_pause"
        const val CMD_PAUSE = "pause"
        const val CMD_PLAY = "play"
        const val CMD_SEEK = "seek"
        const val CMD_STOP = "stop"

        const val EXTRA_CMD = "cmd"
        const val EXTRA_CMD_ARG = "arg"

        /**
         * Keys read from the launching intent in onCreate and again later from intent. url is
         * required; without it the activity finishes at once.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_IS_LIVE = "isLive"
        const val EXTRA_START_SEC = "startSec"
        const val EXTRA_EPISODE_ID = "episodeId"
        const val EXTRA_USER_AGENT = "userAgent"
        const val EXTRA_CHANNEL_ID = "channelId"

        // The system property tortanix.progressBaseUrl points the reports elsewhere (a test or
        // the progress server in stubs/); it is read on each use.
        val PROGRESS_BASE_URL: String get() = System.getProperty("tortanix.progressBaseUrl", "https://media-portal.example")
        /**
         * Shared budget for the live reconnect after STATE_ENDED and for the error retry. The
         * delay is 1000 shl (n - 1) with the shift capped at 4, so the waits are 1, 2, 4, 8 and 16
         * s.
         */
        const val MAX_ERROR_RETRIES = 5

        /**
         * Leaves out the argument when arg is null. The receiver then ignores volume and seek, and
         * treats set_mute as unmute. If no PlayerActivity is registered, nothing receives the
         * broadcast.
         */
        fun command(context: Context, cmd: String, arg: String? = null) {
            val intent = Intent(ACTION_COMMAND).apply {
                putExtra(EXTRA_CMD, cmd)
                if (arg != null) putExtra(EXTRA_CMD_ARG, arg)
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Null before onCreate builds it and after onDestroy releases it. Every posted Runnable reads
     * this field and stops acting once it is null.
     */
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var commandReceiver: BroadcastReceiver? = null
    /**
     * Reset to 0 on every STATE_READY, so the back-off starts again at 1 s after each recovery
     * that reaches READY.
     */
    private var errorRetryCount = 0
    /**
     * Position seen by the stuck detector on its previous tick while playing. -1 means no sample
     * yet, and STATE_READY sets it back to -1.
     */
    private var lastPosition = -1L
    /**
     * Number of consecutive 2-second ticks on which the position did not move while playing.
     */
    private var stuckCount = 0
    // Fallback: wenn nach 8 Sekunden kein gerenderter Frame kommt, auf Transcode umstellen.
    private var firstFrameRendered = false
    /**
     * Set only inside switchToTranscode and never cleared, so each activity tries the transcode
     * fallback at most once.
     */
    private var triedTranscode = false
    /**
     * The untouched intent URL; the transcode URL is always derived from it, not from the item
     * currently playing.
     */
    private var originalUrl: String? = null
    /**
     * Start offset from the intent. switchToTranscode uses it as the lowest resume position.
     */
    private var currentStartSec: Double = 0.0
    private var blackScreenChecker: Runnable? = null
    /**
     * All timers and retries post here, so they share these fields with the player listener on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var stuckChecker: Runnable? = null
    private var progressReporter: Runnable? = null
    /**
     * One daemon thread sends the progress POSTs in submission order, off the main thread. It is
     * shut down in onDestroy.
     */
    private val progressExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TortanixProgress").apply { isDaemon = true }
    }

    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 on, the content is laid out under the system bars; older versions keep
            // the default insets.
            window.setDecorFitsSystemWindows(false)
        }

        // Returns before any player, timer or receiver exists, so onDestroy then finds all of them
        // null.
        val url = intent.getStringExtra(EXTRA_URL) ?: run {
            finish(); return
        }
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        val startSec = intent.getDoubleExtra(EXTRA_START_SEC, 0.0)
        originalUrl = url
        currentStartSec = startSec
        // A missing or blank user agent extra falls back to the fixed default string.
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)?.takeIf { it.isNotBlank() }
            ?: "VLC/3.0.20 LibVLC/3.0.20"

        // Null when there are no cookies, in which case buildPlayer adds no Cookie header.
        val cookieHeader = buildCookieHeader(url)
        // Hardware volume keys then change the media stream volume while the activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        val pv = PlayerView(this).apply {
            useController = true
            controllerShowTimeoutMs = 6000
            controllerHideOnTouch = true
            setShowSubtitleButton(true)
            keepScreenOn = true
            setShutterBackgroundColor(Color.BLACK)
            // Unfocused, it leaves remote keys to onKeyDown while the controller is hidden.
            isFocusable = false
        }
        playerView = pv

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(pv, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            // Auf Android TV / Fire TV kein Overlay.
            val hasTVFeature = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature("amazon.hardware.fire_tv")
            val uiModeMgr = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // TV devices get no touch buttons; the remote is handled in onKeyDown instead.
            val isTV = hasTVFeature || uiModeMgr?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            if (!isTV) {
                val density = resources.displayMetrics.density
                // Zurueck-Button (oben links)
                val backBtn = TextView(this@PlayerActivity).apply {
                    text = "←"
                    setTextColor(Color.WHITE)
                    textSize = 22f
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#99000000"))
                    }
                    isClickable = true
                    contentDescription = "Zurück"
                    setOnClickListener { finish() }
                }
                // dp to pixels: at density 2.0, the 44 dp button is 88 px and the 14 dp margin is
                // 28 px.
                val sz = (44 * density).toInt(); val mg = (14 * density).toInt()
                addView(backBtn, FrameLayout.LayoutParams(sz, sz).apply {
                    gravity = Gravity.TOP or Gravity.START
                    leftMargin = mg; topMargin = mg
                })
                // Aspect-Ratio-Button (oben rechts) — Original / Vollbild / Strecken
                val aspectModes = listOf(
                    AspectRatioFrameLayout.RESIZE_MODE_FIT       to "Original",
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM      to "Vollbild",
                    AspectRatioFrameLayout.RESIZE_MODE_FILL      to "Strecken",
                )
                // Captured by the click listener. Each tap moves it 0→1→2→0 and applies the
                // matching resize mode.
                var aspectIdx = 0
                val aspectBtn = TextView(this@PlayerActivity).apply {
                    text = "Format: ${aspectModes[0].second}"
                    setTextColor(Color.WHITE)
                    textSize = 13f
                    setPadding(mg, (8 * density).toInt(), mg, (8 * density).toInt())
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        cornerRadius = 22 * density
                        setColor(Color.parseColor("#99000000"))
                    }
                    isClickable = true
                    contentDescription = "Seitenverhältnis ändern"
                    setOnClickListener {
                        aspectIdx = (aspectIdx + 1) % aspectModes.size
                        playerView?.resizeMode = aspectModes[aspectIdx].first
                        text = "Format: ${aspectModes[aspectIdx].second}"
                    }
                }
                addView(aspectBtn, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.END
                    rightMargin = mg; topMargin = mg
                })
            }
        }
        setContentView(root)
        // Padding auf Controller-Overlay: das interne exo_controller-View direkt padden.
        if (!isLive) {
            val metrics = resources.displayMetrics
            val h = (metrics.widthPixels * 0.055f).toInt()
            val v = (metrics.heightPixels * 0.06f).toInt()
            playerView?.findViewById<View>(androidx.media3.ui.R.id.exo_controller)
                ?.setPadding(h, v, h, v)
        }

        val p = buildPlayer(userAgent, cookieHeader, isLive)
        player = p
        playerView?.player = p

        val mediaItem = MediaItem.Builder()
            .setUri(android.net.Uri.parse(url))
            .build()
        p.setMediaItem(mediaItem)
        // The seek happens before prepare, so loading starts at the resume point; 90.5 s becomes
        // 90500 ms. Live streams ignore startSec.
        if (startSec > 0 && !isLive) {
            p.seekTo((startSec * 1000).toLong())
        }
        p.prepare()
        p.playWhenReady = true

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> {
                        // Reaching READY counts as recovered, which clears the stall counters and
                        // the retry budget.
                        lastPosition = -1L
                        stuckCount = 0
                        errorRetryCount = 0
                        // Fallback-Timer: prueft nach 8s, ob schon ein Videoframe gerendert wurde.
                        scheduleBlackScreenCheck()
                    }
                    Player.STATE_ENDED -> {
                        Log.i("PlayerActivity", "playback ended (isLive=$isLive)")
                        if (isLive) {
                            if (errorRetryCount < MAX_ERROR_RETRIES) {
                                errorRetryCount++
                                val delay = 1000L shl (errorRetryCount - 1).coerceAtMost(4)
                                Log.i("PlayerActivity", "live ended → reconnect in ${delay}ms (try $errorRetryCount/$MAX_ERROR_RETRIES)")
                                mainHandler.postDelayed({
                                    player?.apply {
                                        // An ended player ignores prepare() until stopped; the
                                        // new connection joins at the live default position.
                                        stop()
                                        seekToDefaultPosition()
                                        prepare()
                                        playWhenReady = true
                                    }
                                }, delay)
                            } else {
                                Log.w("PlayerActivity", "live ended → retries exhausted, closing")
                                finish()
                            }
                        } else {
                            // VOD end: the episode id, if present, is broadcast as PLAYER_ENDED
                            // before the activity closes. The activity closes even without an id.
                            val ep = intent.getStringExtra(EXTRA_EPISODE_ID)
                            if (ep != null) {
                                val done = Intent("de.tortanix.player.PLAYER_ENDED")
                                    .putExtra(EXTRA_EPISODE_ID, ep)
                                LocalBroadcastManager.getInstance(this@PlayerActivity).sendBroadcast(done)
                            }
                            finish()
                        }
                    }
                }
            }

            // A rendered frame cancels any pending black-screen check, and the flag stops later
            // checks from acting.
            override fun onRenderedFirstFrame() {
                firstFrameRendered = true
                blackScreenChecker?.let { mainHandler.removeCallbacks(it) }
                blackScreenChecker = null
                Log.i("PlayerActivity", "first video frame rendered")
            }

            override fun onPlayerError(error: PlaybackException) {
                Log.w("PlayerActivity", "playback error: ${error.errorCodeName} (retry $errorRetryCount/$MAX_ERROR_RETRIES)", error)
                // The first error goes to the transcode fallback when the URL contains "/stream/".
                // Otherwise switchToTranscode returns false and the code below runs.
                if (!triedTranscode && switchToTranscode()) return
                // Live errors retry with the same back-off and budget as the STATE_ENDED
                // reconnect. VOD errors, and live errors after five tries, close the activity.
                if (isLive && errorRetryCount < MAX_ERROR_RETRIES) {
                    errorRetryCount++
                    val delay = 1000L shl (errorRetryCount - 1).coerceAtMost(4)
                    mainHandler.postDelayed({
                        // Reads the field rather than the captured p, so a retry that fires after
                        // onDestroy does nothing.
                        if (player != null) {
                            p.prepare()
                            p.playWhenReady = true
                        }
                    }, delay)
                } else {
                    finish()
                }
            }
        })

        startStuckDetector(isLive)
        registerCommandReceiver()

        // Progress-POST nur bei VOD
        val channelId = intent.getStringExtra(EXTRA_CHANNEL_ID)
        val episodeId = intent.getStringExtra(EXTRA_EPISODE_ID)
        // Reports are sent only for VOD, and only when at least one of the two ids was passed in.
        if (!isLive && (channelId != null || episodeId != null)) {
            startProgressReporter(channelId, episodeId)
        }
    }

    /**
     * Builds the player with a larger buffer than the default, sized by live or VOD. HTTP requests
     * use the given user agent, 15 s timeouts, cross-protocol redirects and the optional Cookie
     * header. Media sources are created through that same factory. The second argument of
     * setAudioAttributes, true, makes the player request audio focus and react when it loses it.
     */
    @OptIn(UnstableApi::class)
    private fun buildPlayer(userAgent: String, cookieHeader: String?, isLive: Boolean): ExoPlayer {
        // Groesserer Puffer als der ExoPlayer-Default.
        val loadControl = DefaultLoadControl.Builder()
            // minBuffer / maxBuffer / playbackStart / rebuffer (ms)
            .setBufferDurationsMs(
                /* minBufferMs      */ if (isLive) 30_000 else 60_000,
                /* maxBufferMs      */ if (isLive) 90_000 else 180_000,
                /* bufferForPlayback*/ 2_500,
                /* bufferForRebuffer*/ 5_000,
            )
            // Back-Buffer: beim Seek-Zurueck nicht erneut laden
            .setBackBuffer(
                /* backBufferDurationMs   */ if (isLive) 60_000 else 120_000,
                /* retainBackBufferFull   */ true,
            )
            .build()

        // Cookie-Header an alle DataSource-Requests anhaengen.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(true)
            .also { f ->
                if (!cookieHeader.isNullOrBlank()) {
                    f.setDefaultRequestProperties(mapOf("Cookie" to cookieHeader))
                }
            }

        // MediaSourceFactory bekommt den gleichen Cookie-fähigen DataSource.Factory
        // durchgereicht — fuer den ersten Request wie fuer Segment-Requests.
        val mediaSourceFactory = DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory)

        // 6_000_000 bits per second is the guess that adaptive track selection uses before any
        // download has been measured.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(this)
            .setInitialBitrateEstimate(6_000_000)
            .build()

        val exoPlayer = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setBandwidthMeter(bandwidthMeter)
            .build()

        if (isLive) exoPlayer.setPlaybackSpeed(1f)
        exoPlayer.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true,
        )
        return exoPlayer
    }

    /**
     * Returns null for a URL without a host and for blank cookies. Any exception while reading the
     * cookie store also gives null, and playback then goes ahead without cookies.
     */
    private fun buildCookieHeader(streamUrl: String): String? {
        return try {
            val url = android.net.Uri.parse(streamUrl)
            if (url.host == null) return null
            // Request-Header mit den Cookies, die fuer die Stream-URL selbst gelten.
            CookieManager.getInstance().getCookie(streamUrl)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }
    }

    /**
     * Wechselt die aktuelle MediaItem auf den Transcode-Fallback. Bei VOD wird
     * an der aktuellen Position weitergespielt, bei Live auf die HLS-Route gewechselt.
     */
    @OptIn(UnstableApi::class)
    private fun switchToTranscode(): Boolean {
        // Returns false with no player, with no original URL, or when the URL has no "/stream/".
        // The caller then falls back to retry or close.
        val p = player ?: return false
        val url = originalUrl ?: return false
        if (!url.contains("/stream/")) return false
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        // VOD resume second, not below the start offset: a position of 2500 ms with start 0 gives
        // 2.5, and a position of 0 with start 600 gives 600.0.
        val curSec = if (isLive) 0.0 else (p.currentPosition / 1000.0).coerceAtLeast(currentStartSec)
        val transcodeUrl = if (isLive) {
            // /transcode/live/<id>/index.m3u8 anstatt /stream/channel/<id>
            url.replace(Regex("/stream/channel/([^?]+).*"), "/transcode/live/\$1/index.m3u8")
        } else {
            // Replaces every "/stream/". Past 1 s, the position is passed as t in whole seconds,
            // for example "/stream/movie/7" at 125.6 s becomes "/transcode/movie/7?t=126". The
            // separator is "&" when the URL already has a query.
            val primary = url.replace("/stream/", "/transcode/")
            val t = if (curSec > 1.0) {
                val sep = if (url.contains("?")) "&" else "?"
                "${sep}t=${String.format("%.0f", curSec)}"
            } else ""
            primary + t
        }
        Log.w("PlayerActivity", "switching to transcode fallback: $transcodeUrl")
        // Set before the new item is prepared, so an error from the transcode route goes straight
        // to retry or close.
        triedTranscode = true
        val mediaItem = MediaItem.Builder()
            .setUri(android.net.Uri.parse(transcodeUrl))
            .apply { if (isLive) setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        p.setMediaItem(mediaItem)
        p.prepare()
        p.playWhenReady = true
        // Cleared for the new item. scheduleBlackScreenCheck still skips every later READY because
        // triedTranscode is now set.
        firstFrameRendered = false
        return true
    }

    /**
     * Runs on every READY, including after rebuffering, and replaces any pending check, so only
     * the newest 8 s window counts. It acts only when a video track group exists and the player is
     * playing; audio-only streams and paused playback never trigger the switch.
     */
    private fun scheduleBlackScreenCheck() {
        if (firstFrameRendered) return
        if (triedTranscode) return // off, wenn wir bereits umgeschaltet haben
        blackScreenChecker?.let { mainHandler.removeCallbacks(it) }
        val check = Runnable {
            val p = player ?: return@Runnable
            if (firstFrameRendered) return@Runnable
            val tracks = p.currentTracks
            // Videospur vorhanden und Wiedergabe laeuft, aber kein Videoframe? → auf Transcode umschalten.
            val hasVideo = tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.length > 0 }
            if (hasVideo && p.isPlaying) {
                Log.w("PlayerActivity", "no video frame after 8s but audio is playing — black-screen detected, switching to transcode")
                if (!triedTranscode) switchToTranscode()
            }
        }
        blackScreenChecker = check
        mainHandler.postDelayed(check, 8_000)
    }

    /**
     * Every 2 s while playing, compares the position with the previous tick. Example: if the
     * position freezes, the first tick stores it and three equal ticks later count 3 is reached; a
     * live stream then jumps to the default position. At count 7 the detector tries the transcode
     * fallback once, and after that it stops and prepares the player again. Ticks while paused
     * leave both the count and lastPosition as they are.
     */
    @OptIn(UnstableApi::class)
    private fun startStuckDetector(isLive: Boolean) {
        val checker = object : Runnable {
            override fun run() {
                val p = player ?: return
                val pos = p.currentPosition
                if (p.isPlaying) {
                    if (lastPosition >= 0 && pos == lastPosition) {
                        stuckCount++
                        if (stuckCount == 3) {
                            Log.w("PlayerActivity", "stuck soft — currentPosition still")
                            if (isLive) p.seekToDefaultPosition()
                        } else if (stuckCount >= 7) {
                            Log.w("PlayerActivity", "stuck hard — re-prepare")
                            if (!triedTranscode && switchToTranscode()) {
                                stuckCount = 0
                                return
                            }
                            // A READY player ignores prepare() until stopped.
                            p.stop()
                            p.prepare()
                            p.playWhenReady = true
                            stuckCount = 0
                        }
                    } else {
                        stuckCount = 0
                    }
                    lastPosition = pos
                }
                // The loop posts itself again every 2 s until onDestroy removes it or the player
                // becomes null.
                mainHandler.postDelayed(this, 2_000)
            }
        }
        stuckChecker = checker
        mainHandler.postDelayed(checker, 2_000)
    }

    /**
     * Cookies for the progress server are read once here; with none, no report is ever sent. The
     * first report comes after 30 s and then every 15 s, and only when the position is past 0 s.
     * An unknown duration is negative, so it is clamped to 0, and postProgressAsync then leaves it
     * out; 754900 ms is sent as 754.
     */
    private fun startProgressReporter(channelId: String?, episodeId: String?) {
        val cookieHeader = CookieManager.getInstance().getCookie(PROGRESS_BASE_URL)
        if (cookieHeader == null) {
            Log.w("PlayerActivity", "no cookies → progress-report skipped")
            return
        }
        val report = object : Runnable {
            override fun run() {
                val p = player ?: return
                val pos = (p.currentPosition / 1000L).toInt()
                val dur = (p.duration / 1000L).coerceAtLeast(0).toInt()
                if (pos > 0) postProgressAsync(channelId, episodeId, pos, dur, cookieHeader)
                mainHandler.postDelayed(this, 15_000)
            }
        }
        progressReporter = report
        mainHandler.postDelayed(report, 30_000) // erster Report nach 30s
    }

    private fun postProgressAsync(
        channelId: String?,
        episodeId: String?,
        positionSec: Int,
        durationSec: Int,
        cookieHeader: String,
    ) {
        // Example body: {"episodeId":"e1","positionSec":754,"durationSec":2700}. A missing channel
        // or episode id is left out of the JSON rather than sent as null.
        progressExecutor.submit {
            try {
                val body = JSONObject().apply {
                    if (channelId != null) put("channelId", channelId)
                    if (episodeId != null) put("episodeId", episodeId)
                    put("positionSec", positionSec)
                    if (durationSec > 0) put("durationSec", durationSec)
                }
                val conn = (URL("$PROGRESS_BASE_URL/api/v1/progress").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Cookie", cookieHeader)
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    doOutput = true
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the status. Codes outside
                // 2xx are only logged, and failures are logged without a retry.
                val code = conn.responseCode
                if (code !in 200..299) {
                    Log.w("PlayerActivity", "progress POST returned $code")
                }
                conn.disconnect()
            } catch (e: Exception) {
                Log.d("PlayerActivity", "progress POST failed: ${e.message}")
            }
        }
    }

    /**
     * Maps each command to a player change and ignores all of them once the player is null. volume
     * 50 gives 0.5; 150 is clamped to 1.0 and -5 to 0. seek 12.5 becomes 12500 ms. Mute commands
     * set the volume to 0 or 1, so unmuting gives full volume rather than the earlier level.
     * Unknown commands are ignored.
     */
    @OptIn(UnstableApi::class)
    private fun registerCommandReceiver() {
        commandReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val p = player ?: return
                // The numeric argument of volume and seek; "NaN" (a missing value from the page)
                // counts as unparsable.
                val number = intent.getStringExtra(EXTRA_CMD_ARG)?.toDoubleOrNull()?.takeUnless { it.isNaN() }
                when (intent.getStringExtra(EXTRA_CMD)) {
                    CMD_VOLUME -> {
                        val v = number ?: return
                        p.volume = (v / 100.0).toFloat().coerceIn(0f, 1f)
                    }
                    CMD_SET_MUTE -> {
                        // Only exactly "true" mutes. A missing argument, or anything other than
                        // "true" or "false", unmutes.
                        val mute = intent.getStringExtra(EXTRA_CMD_ARG)?.toBooleanStrictOrNull() ?: false
                        p.volume = if (mute) 0f else 1f
                    }
                    CMD_TOGGLE_MUTE -> p.volume = if (p.volume > 0f) 0f else 1f
                    CMD_TOGGLE_PAUSE -> p.playWhenReady = !p.playWhenReady
                    CMD_PAUSE -> p.playWhenReady = false
                    CMD_PLAY -> p.playWhenReady = true
                    CMD_SEEK -> {
                        val s = number ?: return
                        p.seekTo((s * 1000).toLong())
                    }
                    CMD_STOP -> finish()
                }
            }
        }
        // Registered with the local manager, matching command() and the unregister call in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            commandReceiver!!, IntentFilter(ACTION_COMMAND),
        )
    }

    /**
     * Before the player exists, every key takes the default path. Back or Escape hides a fully
     * visible controller, or else closes the activity. Any other key first shows a hidden
     * controller and is then handled here. While the controller is visible, keys go to the default
     * handling. On live streams, left, right, rewind and fast-forward only show the controller.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val p = player ?: return super.onKeyDown(keyCode, event)
        val pv = playerView
        val isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)

        // Zurueck-Button: erst Controller ausblenden, sonst Activity beenden
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (pv != null && pv.useController && pv.isControllerFullyVisible) {
                pv.hideController()
                return true
            }
            finish()
            return true
        }

        // Andere Tasten: Controller einblenden, bei offenem Controller weitergeben
        val controllerOpen = pv?.let { it.useController && it.isControllerFullyVisible } ?: false
        if (!controllerOpen) {
            // Overlay einblenden, danach Taste selbst behandeln
            pv?.showController()
        } else {
            // Overlay bereits sichtbar: Taste an PlayerView weiterleiten (Fokus-Navigation)
            return super.onKeyDown(keyCode, event)
        }

        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> { p.playWhenReady = !p.playWhenReady }
            KeyEvent.KEYCODE_MEDIA_PLAY       -> { p.playWhenReady = true }
            KeyEvent.KEYCODE_MEDIA_PAUSE      -> { p.playWhenReady = false }
            // VOD: direkt spulen
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND     -> if (!isLive) p.seekTo((p.currentPosition - 10_000).coerceAtLeast(0))
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> if (!isLive) p.seekTo(p.currentPosition + 10_000)
            // Up and down only bring up the controller, and returning true keeps them from
            // reaching default handling.
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN        -> return true  // Taste verbrauchen
            else                              -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Pauses without releasing the player. Nothing in this class starts playback again on
        // resume; a key, the controller or a play command does that.
        player?.playWhenReady = false
    }

    /**
     * Order matters here. The final progress report runs before the player is released, so it
     * still reads a position. That run posts itself again, and removeCallbacks right after drops
     * that new post. Live retries posted without a handle see the null player and skip. shutdown
     * lets an already submitted POST finish.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Schliessen des Players melden.
        try {
            // Broadcast failures are swallowed, so cleanup below still runs.
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("de.tortanix.player.PLAYER_CLOSED"))
        } catch (e: Exception) {}
        stuckChecker?.let { mainHandler.removeCallbacks(it) }
        blackScreenChecker?.let { mainHandler.removeCallbacks(it) }
        progressReporter?.let {
            it.run() // letzter Report beim Schliessen
            mainHandler.removeCallbacks(it)
        }
        commandReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        player?.release()
        player = null
        progressExecutor.shutdown()
    }
}
