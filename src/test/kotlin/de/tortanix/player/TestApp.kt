/*
 * Helpers for both test classes: start the app from its launch intent in phone or TV mode, reach
 * the WebView and its JavaScript bridge in the view tree, and move the main looper's clock on. The
 * tv flag sets the leanback feature before launch, which is what switches the app's device mode.
 */
package de.tortanix.player

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the activity that the package manager's launch intent names, as Android does. */
fun launchApp(tv: Boolean = false): ActivityController<Activity> {
    val app = RuntimeEnvironment.getApplication()
    // The leanback feature is set on every call, so each launch chooses its mode explicitly.
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
    val intent = app.packageManager.getLaunchIntentForPackage("de.tortanix.player")!!
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

/**
 * The first child of the content frame is the view the activity set as its content.
 */
fun Activity.contentChild(): android.view.View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

val Activity.webView get() = contentChild() as WebView

/**
 * The bridge is the object registered on the WebView under that JavaScript name.
 */
val Activity.bridge get() = shadowOf(webView).getJavascriptInterface("TortanixBridge") as JSBridge

/** Lets Robolectric's clock run on by [ms] on the main looper. */
fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
