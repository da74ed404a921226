/*
 * Drives the app from its launcher intent, through the splash screen, into the Welcome browser, on
 * Robolectric's controlled clock. The test checks that the launcher resolves to MainActivity and
 * that the splash logo and text share one animation. It then checks that nothing starts at 1990 ms
 * after launch and that Welcome is started, with the splash finishing, by 2090 ms. Finally it
 * builds Welcome from that same intent and checks that it loads the bundled start page.
 */
package com.belrerix.atomssbrowser

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherShowsSplashThenWelcomeWithStartPage() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        // The launch time is taken before setup(), so the idle below measures from launch and not
        // from the point setup() reaches.
        val launched = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val logo = splash.findViewById<ImageView>(R.id.images)
        assertNotNull(logo.drawable)
        // single() fails unless each view has exactly one animation, and assertSame requires both
        // to be the same object.
        assertSame(shadowOf(logo).animations.single(),
            shadowOf(splash.findViewById<TextView>(R.id.text)).animations.single())

        // Robolectric's frames for the logo animation already move the clock on during setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launched + 1990 - SystemClock.uptimeMillis()))
        // At 1990 ms after launch the splash must still be up. If setup() had already moved the
        // clock 300 ms, the idle above ran for 1690 ms.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)

        // Another 100 ms brings the clock to 2090 ms, so the hand-off has to land in the window
        // from 1990 to 2090 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Unlike the peek above, this call takes the started intent off the queue.
        val started: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(Welcome::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)

        val welcome = Robolectric.buildActivity(Welcome::class.java, started).setup().get()
        assertEquals("file:///android_asset/index.html",
            shadowOf(welcome.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
