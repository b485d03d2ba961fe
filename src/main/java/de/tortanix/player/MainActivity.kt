/*
 * Runs the whole app as one full-screen WebView on APP_URL and links the web page to native code
 * in both directions. onCreate configures the view, registers a JSBridge under the name
 * `TortanixBridge`, injects a `window.Tortanix` polyfill on every page start and finish, and
 * forwards local broadcasts about episode end and player close into the page as DOM events. Keys
 * follow one path: dispatchKeyEvent may take over OK/Enter for a short-press/long-press scheme
 * when the bridge's `okLongPressArmed` flag is set, and onKeyDown turns media transport keys into
 * a synthetic Space keydown. The lateinit view and bridge, the two receivers and the long-press
 * timer state are shared by these handlers, and onDestroy releases the receivers before destroying
 * the view.
 */
package de.tortanix.player

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * MainActivity — die gesamte App ist eine Fullscreen-WebView auf [APP_URL].
 * Die JSBridge wird als `TortanixBridge` registriert und bei jedem Seitenaufruf
 * ein `window.Tortanix`-Polyfill injiziert, das auf diese Bridge zugreift.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate; receivers, key handlers and the download listener all read it,
     * and clickFocusedInWeb and dispatchKeyEvent check `isInitialized` before use.
     */
    private lateinit var webView: WebView
    /**
     * Built from this activity and the WebView; dispatchKeyEvent reads its `okLongPressArmed` flag
     * to decide whether OK keys are handled here.
     */
    private lateinit var bridge: JSBridge
    /**
     * The receiver objects are kept in fields so onDestroy can unregister exactly the instances
     * registered in onCreate; null until then.
     */
    private var playerEndedReceiver: BroadcastReceiver? = null
    private var playerClosedReceiver: BroadcastReceiver? = null

    /**
     * Order matters here: the view is configured, the bridge is added and the receivers are
     * registered before loadUrl, so the first page already finds `TortanixBridge` and can receive
     * events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bildschirm anlassen
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // TV: Landscape, sonst Portrait
        requestedOrientation = if (isTvDevice(this))
            // isTvDevice is evaluated again for the user-agent tag and each polyfill build, so all
            // three agree as long as the device checks give the same answer.
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // ── Crash-Catcher ───────────────────────────────────────────────────
        // Unbehandelte Exceptions werden geloggt, danach wird der Prozess
        // beendet.
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            Log.e("TortanixCrash", "Uncaught in thread ${thread.name}", ex)
            // Replacing the default handler means the system crash dialog never appears: the
            // exception is logged under "TortanixCrash" and the process ends at once, on any thread.
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // ── WebView konfigurieren ───────────────────────────────────────────
        webView = WebView(this).apply {
            // JavaScript must be on for the polyfill, the bridge and every evaluateJavascript call
            // in this class; DOM storage and database let the web frontend keep local data.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false  // Autoplay erlauben
                loadWithOverviewMode = true
                useWideViewPort = true
                // LOAD_DEFAULT uses the HTTP cache headers of each response to decide between
                // cache and network.
                cacheMode = WebSettings.LOAD_DEFAULT

                // UserAgent um Plattform-Tag (TV/Mobile) und Version erweitern.
                val platformTag = if (isTvDevice(this@MainActivity)) "TortanixPlayerTV" else "TortanixPlayerMobile"
                // The default WebView agent is kept and the tag is appended, e.g. "<default UA>
                // TortanixPlayerTV/0.3.5". Downloads at the end of this method send the same string.
                userAgentString = "$userAgentString $platformTag/${BuildConfig.VERSION_NAME}"

                setEnableSmoothTransition(true)
                loadsImagesAutomatically = true
            }

            // Cookies zulassen (auch Third-Party)
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are a per-WebView setting, so it is set on this view (`this`
            // inside apply) rather than globally.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            // Hardware-Beschleunigung explizit auf der View
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Kein Überscrollen
            overScrollMode = View.OVER_SCROLL_NEVER
            // Focusable in both modes and focused at once so D-pad and OK key events from a remote
            // go to the WebView without a touch first.
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
        }

        // JSBridge bekommt die WebView-Referenz.
        bridge = JSBridge(this, webView)

        // Bridge unter globalem Namen registrieren — das Polyfill ruft
        // window.TortanixBridge.* auf.
        webView.addJavascriptInterface(bridge, "TortanixBridge")

        // All page navigation, injection and renderer-crash handling of the WebView runs through
        // this client.
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; returning true means the app
            // handled it and the WebView stays on the current page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Externe Links im System-Browser öffnen
                val host = request.url.host ?: return false
                return if (isAppHost(host, "streamportal.example") || isAppHost(host, "streamportal-intl.example")) {
                    false  // → in WebView laden
                } else {
                    // Any other host is handed to the system via ACTION_VIEW, e.g. a link to
                    // another site opens in the installed browser.
                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    // With no app for the link (common on TV), it is dropped instead of crashing.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Log.w("MainActivity", "No app for ${request.url}")
                    }
                    // Returned whether or not an app was found, so an outside link never loads
                    // inside the WebView.
                    true
                }
            }

            /**
             * Inject TortanixBridge polyfill on page start (and again on page
             * finish) via evaluateJavascript.
             */
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The polyfill runs at page start and again at page finish. Its `if
                // (window.Tortanix) return;` guard makes the second run do nothing once the first
                // has installed the API. If `window.TortanixBridge` is not reachable yet, it only
                // warns and leaves `window.Tortanix` unset, so the later injection can try again.
                view.evaluateJavascript(buildPolyfill(this@MainActivity), null)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // A page that finishes without a usable start-time injection still gets
                // `window.Tortanix` here. The guard keeps an already installed object and its
                // listener map from being replaced.
                view.evaluateJavascript(buildPolyfill(this@MainActivity), null)
            }

            /**
             * onRenderProcessGone — the WebView renderer died. We log it and
             * replace the WebView with a new one on APP_URL. Returning true means
             * we recovered; false falls through to the default kill.
             */
            override fun onRenderProcessGone(
                view: WebView,
                detail: android.webkit.RenderProcessGoneDetail?
            ): Boolean {
                // didCrash() is true when the renderer crashed and false when the system killed
                // it; detail is nullable here, so the log may show null.
                Log.w(
                    "MainActivity",
                    "WebView renderer killed (didCrash=${detail?.didCrash()}), reloading…"
                )
                // The dead WebView can't be used again: recreating the activity destroys it in
                // onDestroy and builds a new one (bridge and receivers too) on APP_URL.
                try {
                    recreate()
                    return true
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to reload WebView after renderer crash", e)
                    return false
                }
            }

            /**
             * onReceivedError — logs main-frame errors.
             */
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only errors of the top-level document are logged; failing images, scripts or
                // iframes pass through silently.
                if (request.isForMainFrame) {
                    Log.w(
                        "MainActivity",
                        "WebView error on ${request.url}: ${error.errorCode} ${error.description}"
                    )
                }
                // The default handling still runs for every error, main frame or not.
                super.onReceivedError(view, request, error)
            }
        }

        // Downloads zulassen (APK-Update-Downloads, mobile-Builds, etc.)
        // DownloadManager lädt die Datei in den öffentlichen Download-Ordner
        // und meldet sich in der Notification-Bar.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            try {
                // Mime-Type aus der Dateiendung ableiten, falls keiner mitkommt
                val finalMime = mimetype?.takeIf { it.isNotEmpty() } ?: when {
                    // A missing or empty mime type is guessed from the URL ending: "…/update.APK"
                    // gets the package-archive type because the match ignores case; everything
                    // else falls back to octet-stream.
                    url.endsWith(".apk", ignoreCase = true) -> "application/vnd.android.package-archive"
                    url.endsWith(".exe", ignoreCase = true) -> "application/octet-stream"
                    else -> "application/octet-stream"
                }
                // guessFileName prefers a filename from Content-Disposition and otherwise derives
                // one from the URL and the mime type.
                val filename = URLUtil.guessFileName(url, contentDisposition, finalMime)

                // Uri.parse and the request setters can throw on bad input; the surrounding catch
                // turns any such error into a log entry and a toast instead of a crash.
                val request = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(finalMime)
                    setTitle(filename)
                    setDescription("Tortanix Player Download")
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    // The file lands in the shared public Downloads folder under the guessed name,
                    // and the notification stays after completion so the user can open it.
                    setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS,
                        filename,
                    )
                    // Cookies + UA durchreichen, damit authentifizierte
                    // Downloads funktionieren.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    // CookieManager returns null when no cookie exists for the URL, and the header
                    // is then left out.
                    if (cookies != null) addRequestHeader("Cookie", cookies)
                    addRequestHeader("User-Agent", webView.settings.userAgentString)
                }
                // enqueue only queues the download; progress and the result show in the system
                // notification, not in this activity.
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                // The toast only confirms the queued request; it does not mean the download
                // succeeded.
                Toast.makeText(this@MainActivity, "⬇ Lade $filename…", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e("MainActivity", "Download failed for $url", e)
                // e.message may be null, in which case the toast ends with "null".
                Toast.makeText(this@MainActivity, "Download fehlgeschlagen: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }

        // WebChromeClient für alert/prompt/console
        webView.webChromeClient = WebChromeClient()

        // Broadcast-Receiver: wenn eine Episode im Player endet, werfen wir ein
        // `oparis:episode-ended`-Event mit der episodeId ins Web-Frontend.
        playerEndedReceiver = object : BroadcastReceiver() {
            // Runs on the main thread by LocalBroadcastManager, so calling evaluateJavascript on
            // the WebView directly is allowed.
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // A broadcast without an "episodeId" extra is ignored and no event reaches the
                // page.
                val episodeId = intent?.getStringExtra("episodeId") ?: return
                // JSONObject.quote turns the id into a quoted, escaped literal, e.g. ab"c becomes
                // "ab\"c", so any id string forms valid JavaScript inside `detail`.
                webView.evaluateJavascript(
                    """
                    window.dispatchEvent(new CustomEvent('oparis:episode-ended', {
                      detail: { episodeId: ${org.json.JSONObject.quote(episodeId)} }
                    }));
                    """.trimIndent(),
                    null,
                )
            }
        }
        // LocalBroadcastManager only delivers intents sent in this process through it, so only
        // in-app code with this exact action reaches the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            playerEndedReceiver!!,
            IntentFilter("de.tortanix.player.PLAYER_ENDED"),
        )

        // This receiver ignores the intent's extras; every PLAYER_CLOSED broadcast produces the
        // same two signals in the page.
        playerClosedReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // The postMessage carries `__hj_event: 'mpv:closed'`, which the polyfill's message
                // listener routes to callbacks registered through `Tortanix.mpv.onClosed`; they
                // get `payload` undefined, while pages listening for the CustomEvent see
                // `oparis:player-closed`.
                webView.evaluateJavascript(
                    """
                    window.dispatchEvent(new CustomEvent('oparis:player-closed'));
                    // Auch postMessage fire'n für das alte mpv:closed-Listener-Modell
                    try {
                      window.postMessage(JSON.stringify({ __hj_event: 'mpv:closed' }), '*');
                    } catch (e) {}
                    """.trimIndent(),
                    null,
                )
            }
        }
        // Registered with its own action, so closing the player and ending an episode are separate
        // events in the page.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            playerClosedReceiver!!,
            IntentFilter("de.tortanix.player.PLAYER_CLOSED"),
        )

        // The WebView is the only content view, which gives the full-screen layout without any XML
        // layout.
        setContentView(webView)
        // Loaded last, after the JavaScript interface is registered, since an added interface is
        // only visible to pages loaded after addJavascriptInterface.
        webView.loadUrl(APP_URL)
    }

    /**
     * Hardware-Back wird an die WebView weitergereicht, damit
     * Web-SPA-Navigation funktioniert. Wenn ganz oben: zur App schließen.
     */
    override fun onBackPressed() {
        // Back first walks the WebView's own history, so page-to-page navigation is undone one
        // step per press.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // With no history left, the default back handling runs, which closes the activity.
            super.onBackPressed()
        }
    }

    /**
     * Pausing the WebView together with the activity stops its extra work such as animations while
     * the app is in the background.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * Receivers are removed before the view is destroyed so no later broadcast can call
     * evaluateJavascript on a destroyed WebView.
     */
    override fun onDestroy() {
        playerEndedReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        playerClosedReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        // Also called during recreate() after a renderer crash, before onCreate builds the
        // replacement view.
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Löst im Web einen `click` auf das aktuell fokussierte Element aus.
     */
    private fun clickFocusedInWeb() {
        // Guard for calls that could come before onCreate has assigned the view.
        if (!this::webView.isInitialized) return
        // When nothing is focused, document.activeElement is usually the body, so the click goes
        // to the body; an element without a click method is left alone.
        webView.evaluateJavascript(
            "(function(){var e=document.activeElement;if(e&&e.click){e.click()}})()",
            null,
        )
    }

    /**
     * OK/Enter-Tasten: nur wenn die Bridge den OK-Long-Press scharf geschaltet
     * hat, übernimmt die App die Taste selbst. Kurzer Druck klickt das
     * fokussierte Element, langer Druck (600 ms) ruft die Toggle-Funktion aus
     * `window.__tvFocusedToggle` auf.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Compared against three key codes, so the D-pad center, Enter and numpad Enter all count
        // as OK.
        val key = event.keyCode
        val isOkKey = key == KeyEvent.KEYCODE_DPAD_CENTER ||
            key == KeyEvent.KEYCODE_ENTER ||
            key == KeyEvent.KEYCODE_NUMPAD_ENTER

        // Wenn NICHT scharf geschaltet → Standard-Verhalten.
        if (!isOkKey || !this::bridge.isInitialized || !bridge.okLongPressArmed || !this::webView.isInitialized) {
            // Every other key, and OK while not armed or before onCreate finished, takes the
            // normal path, so the WebView handles Enter itself.
            return super.dispatchKeyEvent(event)
        }

        // ── Long-Press-Flow ──
        when (event.action) {
            // Returning true here and on UP consumes the OK key, so the WebView never sees it
            // while armed and a short press is not clicked twice.
            KeyEvent.ACTION_DOWN -> {
                // Held keys send repeated ACTION_DOWN events with repeatCount 1, 2, …; only the
                // first one starts the timer, so 600 ms are counted from the first press.
                if (event.repeatCount == 0) {
                    // Reset per press so a long press from an earlier press can't suppress the
                    // click of this one.
                    okLongFired = false
                    // Removes a still pending timer, e.g. if an UP event was lost, so at most one
                    // runnable is ever pending.
                    okLongRunnable?.let { okHandler.removeCallbacks(it) }
                    // Runs on okHandler's main looper after the delay; it only fires if no
                    // ACTION_UP cancelled it first.
                    okLongRunnable = Runnable {
                        // Set before the script runs, so a release after 600 ms sees true and does
                        // not click again.
                        okLongFired = true
                        // Registrierte Toggle-Funktion aufrufen, wenn sie zum
                        // fokussierten Element gehört.
                        webView.evaluateJavascript(
                            "(function(){var r=window.__tvFocusedToggle;if(r&&r.el&&r.el===document.activeElement&&typeof r.fn==='function'){try{r.fn()}catch(e){} return '1'}return '0'})()",
                            ValueCallback<String> { result ->
                                if (result == null || !result.contains("1")) {
                                    // Fallback: Klick das fokussierte Element direkt
                                    clickFocusedInWeb()
                                }
                            },
                        )
                    }
                    // Trace: press at 0 ms and release at 250 ms removes the runnable and gives
                    // one click; hold until 900 ms and the runnable fires at 600 ms, calls the
                    // toggle or falls back to a click, and the release does nothing more.
                    okHandler.postDelayed(okLongRunnable!!, 600)
                }
                // Consumed so the WebView never gets the OK keydown while this mode is active.
                return true
            }
            // The release decides the short-press case; it comes through this path only while
            // still armed.
            KeyEvent.ACTION_UP -> {
                // Cancels the long-press timer; harmless when it has already run.
                okLongRunnable?.let { okHandler.removeCallbacks(it) }
                // False means the release came before 600 ms, so the press counts as short.
                if (!okLongFired) {
                    // Kurzer Druck → Klick auf das fokussierte Element.
                    clickFocusedInWeb()
                }
                // Consumed like the DOWN so the page gets only the synthetic click.
                return true
            }
        }
        // Any other action, such as ACTION_MULTIPLE, goes to the default dispatch.
        return super.dispatchKeyEvent(event)
    }

    // Transport-Keys (MEDIA_PLAY_PAUSE 85, MEDIA_PLAY 126, MEDIA_PAUSE 127)
    // werden als synthetisches Space-Keydown ins Web-Frontend gefeuert.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // onKeyDown is only reached for keys that dispatchKeyEvent passed on and no view in the
        // window consumed.
        val isTransport = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
            || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        // Non-transport keys keep default handling, which includes the back key handling of the
        // activity.
        if (!isTransport) {
            return super.onKeyDown(keyCode, event)
        }
        // Play, pause and play/pause all send the same Space keydown, so the page only sees a
        // toggle; the event is dispatched on window, so only listeners on window receive it.
        webView.evaluateJavascript(
            """window.dispatchEvent(new KeyboardEvent('keydown',{key:' ',code:'Space'}));""",
            null,
        )
        // Consumed so the system's own media-key handling doesn't also act on the press.
        return true
    }

    /**
     * Bound to the main looper so the long-press runnable runs on the UI thread, where WebView
     * calls must be made.
     */
    private val okHandler = Handler(Looper.getMainLooper())
    /**
     * The one pending long-press runnable, kept so both the next ACTION_DOWN and ACTION_UP can
     * remove it from okHandler.
     */
    private var okLongRunnable: Runnable? = null
    /**
     * True once the long-press runnable has run for the current press; read on ACTION_UP to skip
     * the short-press click.
     */
    private var okLongFired: Boolean = false

    /**
     * Holds the start URL and helpers used both by the activity and by the WebView client.
     */
    companion object {
        /**
         * Start page of the app; its host must pass the isAppHost check in
         * shouldOverrideUrlLoading, or in-page navigation would leave for the browser.
         */
        const val APP_URL = "https://streamportal.example"

        /** Host ist die Domain selbst oder eine ihrer Subdomains. */
        private fun isAppHost(host: String, domain: String): Boolean {
            // Lowercased before comparison because the domain arguments are lowercase and hosts
            // can arrive in any case.
            val h = host.lowercase()
            // Example: "cdn.streamportal.example" ends with ".streamportal.example" and is
            // accepted, while "fakestreamportal.example" lacks the dot before the domain and is
            // rejected.
            return h == domain || h.endsWith(".$domain")
        }

        /**
         * Ist das Device ein TV? Wahr bei `FEATURE_LEANBACK`, bei Fire-TV-
         * Hardware oder wenn der UiModeManager den Fernseher-Modus meldet.
         */
        internal fun isTvDevice(ctx: Context): Boolean {
            // Three checks in order, and the first match returns true: the leanback feature, the
            // vendor feature string checked here, then the current UI mode type.
            val pm = ctx.packageManager
            // FEATURE_LEANBACK is the standard system feature for TV-style interfaces.
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true
            // Fire TV
            if (pm.hasSystemFeature("amazon.hardware.fire_tv")) return true
            // UiModeManager: aktiver UI-Modus (Fernseher vs Phone).
            val uiMgr = ctx.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
            // The safe cast gives null when the service is missing, and the comparison is then
            // false instead of throwing.
            if (uiMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
                return true
            }
            // Reached only when none of the three checks matched, so phones and tablets get
            // portrait and the mobile user-agent tag.
            return false
        }

        /**
         * Polyfill injected into every page. Installs `window.Tortanix` with
         * stubs that forward to `window.TortanixBridge`, so the web frontend
         * can use the same API shape as on desktop.
         */
        private fun buildPolyfill(ctx: Context): String {
            // Evaluated on each build, so the two injections per page load each query the device
            // again; the flag also chooses whether <html> gets 'tv-mode' besides 'android-app' and
            // whether the TV block is embedded.
            val tv = isTvDevice(ctx)
            // Becomes both `Tortanix.platform` and part of the console log line, e.g.
            // 'android-mobile' on a phone.
            val platformStr = if (tv) "android-tv" else "android-mobile"
            // The script runs as an IIFE and installs `window.Tortanix` only once per document.
            // `isTV` and `platform` are baked in at build time, e.g. `isTV: true, platform:
            // 'android-tv'` on a TV. Messages whose data is a JSON string or object with
            // `__hj_event` equal to 'mpv:closed', 'mpv:time' or 'mpv:property' are passed to the
            // callbacks registered through `on()`, and `on()` returns an unsubscribe function.
            // Most desktop-only calls resolve at once with fixed values. `mpv.play` resolves `{
            // ok: true }` only when `bridge.playStream` returns a truthy value. `getSession`
            // parses '{}' when the bridge returns nothing.
            return """
            (function() {
              if (window.Tortanix) return;
              const bridge = window.TortanixBridge;
              if (!bridge) {
                console.warn('[tortanix-android] TortanixBridge not injected');
                return;
              }
              // Event-Listener-Map: bridge schickt Events via postMessage zurück
              const listeners = { 'mpv:closed': [], 'mpv:time': [], 'mpv:property': [] };
              window.addEventListener('message', (e) => {
                try {
                  const m = typeof e.data === 'string' ? JSON.parse(e.data) : e.data;
                  if (m && m.__hj_event && listeners[m.__hj_event]) {
                    listeners[m.__hj_event].forEach(cb => { try { cb(m.payload); } catch {} });
                  }
                } catch {}
              });
              const on = (ev, cb) => {
                listeners[ev] = listeners[ev] || [];
                listeners[ev].push(cb);
                return () => {
                  listeners[ev] = listeners[ev].filter(x => x !== cb);
                };
              };
              // TV-Mode: <html> bekommt class="tv-mode" damit globals.css
              // dickere Fokus-Ringe und größere Targets anwenden kann.
              ${if (tv) "document.documentElement.classList.add('tv-mode', 'android-app');"
                else "document.documentElement.classList.add('android-app');"}
              window.Tortanix = {
                isDesktop: false,
                isAndroid: true,
                isTV: $tv,
                platform: '$platformStr',
                setOrientation: (mode) => { try { bridge.setOrientation(String(mode || 'auto')); } catch (e) {} },
                window: {
                  minimize: () => Promise.resolve(),
                  maximize: () => Promise.resolve(),
                  close: () => { bridge.exitApp(); return Promise.resolve(); },
                  isMaximized: () => Promise.resolve(true),
                },
                miniPlayer: {
                  open: () => Promise.resolve(),
                  close: () => Promise.resolve(),
                },
                updates: {
                  check: () => Promise.resolve(),
                  checkSilent: () => Promise.resolve(),
                  download: () => Promise.resolve({ ok: false }),
                  install: () => Promise.resolve(),
                  manualInstall: () => Promise.resolve({ ok: false }),
                  onStatus: () => () => {},
                },
                checkForUpdates: () => Promise.resolve(),
                onMediaKey: () => () => {},
                mpv: {
                  isAvailable: () => Promise.resolve(true),
                  play: (payload) => {
                    return new Promise((resolve) => {
                      const ok = bridge.playStream(JSON.stringify(payload));
                      resolve(ok ? { ok: true } : { ok: false, error: 'spawn failed' });
                    });
                  },
                  stop: () => { bridge.stopStream(); return Promise.resolve({ ok: true }); },
                  pause: () => { bridge.pauseStream(); return Promise.resolve(true); },
                  resume: () => { bridge.resumeStream(); return Promise.resolve(true); },
                  seek: (sec) => { bridge.seekStream(sec); return Promise.resolve(true); },
                  onClosed: (cb) => on('mpv:closed', cb),
                  onTime: (cb) => on('mpv:time', cb),
                  onTelemetry: () => () => {},
                },
                overlay: {
                  setIgnoreMouseEvents: () => Promise.resolve(true),
                  command: (cmd) => {
                    bridge.overlayCommand(JSON.stringify(cmd));
                    return Promise.resolve({ ok: true });
                  },
                  closeStream: () => { bridge.stopStream(); return Promise.resolve({ ok: true }); },
                  getSession: () => Promise.resolve(JSON.parse(bridge.getSession() || '{}')),
                  onProperty: (cb) => on('mpv:property', cb),
                },
              };
              console.log('[tortanix-android] Tortanix polyfill loaded, platform=$platformStr isTV=$tv');

              // === TV Spatial Navigation ===
              // Fire-TV-Remote sendet D-Pad-Keys an WebView. WebView mappt sie
              // auf KeyboardEvent (ArrowUp/Down/Left/Right + Enter). Browser-Default
              // ist "Tab-Navigation", aber das ignoriert räumliche Position →
              // Springt unsinnig durch DOM-Order. Wir bauen 2D-Spatial-Navigation:
              // findet das Element das in der Pfeilrichtung räumlich am nächsten ist.
              ${if (tv) """
              (function() {
                if (window.__oparisTvNavInstalled) return;
                // Native D-Pad-Nav DEAKTIVIERT (ab v0.2.5): die Steuerung kommt jetzt
                // aus dem Web (TvSpatialNav) → Nav-Fixes gehen ohne APK-Neubau sofort
                // live. Flag wird NICHT gesetzt, damit sich TvSpatialNav installiert.
                console.log('[tortanix-tv] native nav disabled — web TvSpatialNav handles D-pad');
                return;
                window.__oparisTvNavInstalled = true;
                const FOCUSABLE = 'a[href], button:not([disabled]), input:not([disabled]), [tabindex]:not([tabindex="-1"])';

                // Zone-Erkennung — via closest() für Robustheit:
                //  - 'cookie' (höchste Priorität): Consent-Banner
                //  - 'tvtop' : TV-TopBar (/tv/* Routes)
                //  - 'sidebar': linke Navigation (web/mobile Layout)
                //  - 'main' (default): alles andere inkl. Header
                function zoneOf(el) {
                  if (!el || !el.closest) return 'main';
                  // Cookie/Consent + Mobile-Menü: höchste Prio (.cb = Tortanix ConsentBanner)
                  if (el.closest('.cb, [class^="cb__"], [class*=" cb__"], .consent-banner, .cookie-banner, [data-consent], #cookie-consent, .hj-cookie, .tb__mobile')) return 'cookie';
                  if (el.closest('.tv-topbar')) return 'tvtop';
                  if (el.closest('aside.sn, .sn, [class^="sn__"], [class*=" sn__"]')) return 'sidebar';
                  return 'main';
                }

                function focusables() {
                  return Array.from(document.querySelectorAll(FOCUSABLE)).filter(el => {
                    const r = el.getBoundingClientRect();
                    if (r.width < 2 || r.height < 2) return false;
                    const s = getComputedStyle(el);
                    if (s.visibility === 'hidden' || s.display === 'none' || parseFloat(s.opacity) < 0.1) return false;
                    if (el.getAttribute('aria-hidden') === 'true') return false;
                    return true;
                  });
                }

                function pickInDirection(active, dir) {
                  const a = active.getBoundingClientRect();
                  const aZone = zoneOf(active);
                  const cands = focusables().filter(el => el !== active);

                  // TV-TopBar: UP von Main → TopBar (nächstgelegene Tab in X-Richtung).
                  // DOWN von TopBar → erstes Tile im Main. So bleibt die Nav vorhersehbar.
                  if (dir === 'ArrowUp' && aZone === 'main') {
                    const topCands = cands.filter(el => zoneOf(el) === 'tvtop');
                    if (topCands.length > 0) {
                      const aCx = (a.left + a.right) / 2;
                      topCands.sort((x, y) => {
                        const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                        const xCx = (xr.left + xr.right) / 2;
                        const yCx = (yr.left + yr.right) / 2;
                        return Math.abs(xCx - aCx) - Math.abs(yCx - aCx);
                      });
                      // Nur wenn keine Main-Kandidaten oberhalb existieren
                      const upInMain = cands.filter(el => {
                        if (zoneOf(el) !== 'main') return false;
                        const r = el.getBoundingClientRect();
                        return r.bottom < a.top - 4;
                      });
                      if (upInMain.length === 0) return topCands[0];
                    }
                  }
                  if (dir === 'ArrowDown' && aZone === 'tvtop') {
                    const mainCands = cands.filter(el => zoneOf(el) === 'main');
                    if (mainCands.length > 0) {
                      const aCx = (a.left + a.right) / 2;
                      mainCands.sort((x, y) => {
                        const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                        // Bevorzuge oberen Bereich (kleinster top), und in X-Nähe
                        const dxX = Math.abs((xr.left + xr.right) / 2 - aCx);
                        const dyY = Math.abs((yr.left + yr.right) / 2 - aCx);
                        return (xr.top + dxX * 0.5) - (yr.top + dyY * 0.5);
                      });
                      return mainCands[0];
                    }
                  }

                  // ZUERST: LEFT von Main → direkt in Sidebar (statt erst zum
                  // Logo im Header zu wandern). RIGHT von Sidebar → zurück in Main.
                  if (dir === 'ArrowLeft' && aZone === 'main') {
                    const sidebarCands = cands.filter(el => zoneOf(el) === 'sidebar');
                    if (sidebarCands.length > 0) {
                      // Nimm das mit kleinster vertikaler Distanz (mit Y-Overlap bevorzugt)
                      sidebarCands.sort((x, y) => {
                        const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                        const xCy = (xr.top + xr.bottom) / 2;
                        const yCy = (yr.top + yr.bottom) / 2;
                        const aCy = (a.top + a.bottom) / 2;
                        return Math.abs(xCy - aCy) - Math.abs(yCy - aCy);
                      });
                      return sidebarCands[0];
                    }
                  }
                  if (dir === 'ArrowRight' && aZone === 'sidebar') {
                    const mainCands = cands.filter(el => zoneOf(el) === 'main');
                    if (mainCands.length > 0) {
                      mainCands.sort((x, y) => {
                        const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                        const xCy = (xr.top + xr.bottom) / 2;
                        const yCy = (yr.top + yr.bottom) / 2;
                        const aCy = (a.top + a.bottom) / 2;
                        return Math.abs(xCy - aCy) - Math.abs(yCy - aCy);
                      });
                      return mainCands[0];
                    }
                  }

                  // Phase 1: Strict direction + Achsen-Overlap + GLEICHE ZONE
                  const sameZoneOverlap = cands.filter(el => {
                    if (zoneOf(el) !== aZone) return false;
                    const r = el.getBoundingClientRect();
                    if (dir === 'ArrowDown')  return r.top    > a.bottom - 4 && r.right > a.left && r.left < a.right;
                    if (dir === 'ArrowUp')    return r.bottom < a.top    + 4 && r.right > a.left && r.left < a.right;
                    if (dir === 'ArrowRight') return r.left   > a.right  - 4 && r.bottom > a.top && r.top < a.bottom;
                    if (dir === 'ArrowLeft')  return r.right  < a.left   + 4 && r.bottom > a.top && r.top < a.bottom;
                  });

                  if (sameZoneOverlap.length) {
                    sameZoneOverlap.sort((x, y) => {
                      const xr = x.getBoundingClientRect(), yr = y.getBoundingClientRect();
                      if (dir === 'ArrowDown')  return xr.top - yr.top;
                      if (dir === 'ArrowUp')    return yr.bottom - xr.bottom;
                      if (dir === 'ArrowRight') return xr.left - yr.left;
                      if (dir === 'ArrowLeft')  return yr.right - xr.right;
                    });
                    return sameZoneOverlap[0];
                  }

                  // Phase 2: GLEICHE ZONE, nearest in Richtung (egal ob Overlap)
                  const sameZoneAny = cands.filter(el => {
                    if (zoneOf(el) !== aZone) return false;
                    const r = el.getBoundingClientRect();
                    const rCy = (r.top + r.bottom) / 2, rCx = (r.left + r.right) / 2;
                    const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                    // Horizontale Bewegung NUR innerhalb derselben Zeile (Y-Overlap),
                    // sonst springt Rechts/Links am Reihen-Ende in eine andere Rail.
                    const yOv = r.bottom > a.top && r.top < a.bottom;
                    if (dir === 'ArrowDown')  return rCy > aCy + 4;
                    if (dir === 'ArrowUp')    return rCy < aCy - 4;
                    if (dir === 'ArrowRight') return rCx > aCx + 4 && yOv;
                    if (dir === 'ArrowLeft')  return rCx < aCx - 4 && yOv;
                  });

                  // Phase 3: andere Zone — nur bei ArrowLeft (in Sidebar) / ArrowRight
                  // (aus Sidebar raus) erlauben. Down/Up bleibt in Zone gefangen,
                  // außer es gibt gar nichts mehr.
                  let pool = sameZoneAny;
                  if (pool.length === 0 && (dir === 'ArrowLeft' || dir === 'ArrowRight')) {
                    pool = cands.filter(el => {
                      const r = el.getBoundingClientRect();
                      const rCx = (r.left + r.right) / 2, rCy = (r.top + r.bottom) / 2;
                      const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                      const yOv = r.bottom > a.top && r.top < a.bottom;
                      if (dir === 'ArrowRight') return rCx > aCx + 4 && yOv;
                      if (dir === 'ArrowLeft')  return rCx < aCx - 4 && yOv;
                    });
                  }

                  let best = null, bestD = Infinity;
                  for (const el of pool) {
                    const r = el.getBoundingClientRect();
                    const aCx = (a.left + a.right) / 2, aCy = (a.top + a.bottom) / 2;
                    const dx = (r.left + r.right) / 2 - aCx;
                    const dy = (r.top + r.bottom) / 2 - aCy;
                    const d = (dir === 'ArrowDown' || dir === 'ArrowUp')
                      ? Math.abs(dy) + Math.abs(dx) * 4
                      : Math.abs(dx) + Math.abs(dy) * 4;
                    if (d < bestD) { bestD = d; best = el; }
                  }
                  return best;
                }

                let lastFocused = null;
                document.addEventListener('focusin', (e) => { lastFocused = e.target; });

                document.addEventListener('keydown', (e) => {
                  const tag = (e.target && e.target.tagName) || '';
                  if (tag === 'INPUT' || tag === 'TEXTAREA' || (e.target && e.target.isContentEditable)) return;
                  if (!['ArrowUp','ArrowDown','ArrowLeft','ArrowRight'].includes(e.key)) return;

                  e.preventDefault();
                  e.stopImmediatePropagation();
                  e.stopPropagation();

                  // (Cookie-Banner-Priority nur beim ersten Tastendruck nach Seitenload —
                  //  setInitialFocus() unten setzt den Fokus dort hin. Danach
                  //  nicht mehr zwangsweise zurückzwingen, sonst kann der User
                  //  nirgends anders hinnavigieren während der Banner unten klebt.)

                  const active = (document.activeElement && document.activeElement !== document.body)
                    ? document.activeElement
                    : (lastFocused && document.contains(lastFocused) ? lastFocused : focusables()[0]);
                  if (!active) return;

                  // Netflix-Style Row-Navigation: ArrowUp/Down zwischen Rails springt
                  // IMMER aufs ERSTE Tile der Ziel-Row (statt geometrisch nächstes) und
                  // setzt deren horizontalen Scroll zurück. Sonst landet der User auf
                  // einem mittleren Tile einer bereits gescrollten Reihe — das fühlt
                  // sich am Fire TV "kaputt" an. Muss 1:1 zur Web-TvSpatialNav passen.
                  if (e.key === 'ArrowDown' || e.key === 'ArrowUp') {
                    const currentRail = active.closest('.tv-rail');
                    if (currentRail) {
                      const allRails = Array.prototype.slice.call(document.querySelectorAll('.tv-rail'));
                      const idx = allRails.indexOf(currentRail);
                      const targetRail = e.key === 'ArrowDown' ? allRails[idx + 1] : allRails[idx - 1];
                      if (targetRail) {
                        const firstTile = targetRail.querySelector('.tv-rail__track > a, .tv-rail__track > button');
                        if (firstTile) {
                          const track = targetRail.querySelector('.tv-rail__track');
                          if (track) track.scrollLeft = 0;
                          firstTile.focus({ preventScroll: true });
                          firstTile.scrollIntoView({ block: 'center', inline: 'start', behavior: 'instant' });
                          return;
                        }
                      }
                    }
                  }

                  const next = pickInDirection(active, e.key);
                  if (next) {
                    next.focus({ preventScroll: true });
                    // inline:'nearest' statt 'center' — Netflix-Verhalten: der Fokus
                    // wandert nach rechts und die linken Kacheln bleiben sichtbar,
                    // bis sie natürlich rausgeschoben werden. 'center' pinnte den
                    // Fokus mittig und schob bei JEDEM Druck alle linken Kacheln raus
                    // (User: "links verschwinden Filme", "skippt 2", End-Kachel "Alle
                    // anzeigen" nicht erreichbar). 'nearest' scrollt nur minimal.
                    next.scrollIntoView({ block: 'nearest', inline: 'nearest', behavior: 'instant' });
                  }
                }, true);

                function setInitialFocus() {
                  if (document.activeElement && document.activeElement !== document.body) return;
                  // Cookie-Banner zuerst (höchste Priorität)
                  const banner = document.querySelector('.cb, .consent-banner, .cookie-banner, [data-consent], #cookie-consent, .hj-cookie');
                  if (banner && banner.getBoundingClientRect().height > 0) {
                    const first = banner.querySelector(FOCUSABLE);
                    if (first) { first.focus(); return; }
                  }
                  // TV-Routes (/tv/*): erster fokussierbarer Knoten mit data-focus-first,
                  // dann irgend ein focusable im tv-shell__main, dann fallback.
                  const tvMain = document.querySelector('main.tv-shell__main');
                  if (tvMain) {
                    const preferred = tvMain.querySelector('[data-focus-first]:not([disabled])');
                    if (preferred) { preferred.focus(); return; }
                    const first = tvMain.querySelector(FOCUSABLE);
                    if (first) { first.focus(); return; }
                  }
                  const main = document.querySelector('main, .hj-home, .shell__main, [role="main"]');
                  if (main) {
                    const first = main.querySelector(FOCUSABLE);
                    if (first) { first.focus(); return; }
                  }
                  const fallback = focusables()[0];
                  if (fallback) fallback.focus();
                }
                if (document.readyState === 'complete' || document.readyState === 'interactive') {
                  setTimeout(setInitialFocus, 400);
                } else {
                  document.addEventListener('DOMContentLoaded', () => setTimeout(setInitialFocus, 400));
                }
                console.log('[tortanix-tv] spatial navigation v7 (zone-aware + rail-jump + same-row-horizontal) active');
              })();
              """ else ""}
            })();
        """.trimIndent()
        }
    }
}
