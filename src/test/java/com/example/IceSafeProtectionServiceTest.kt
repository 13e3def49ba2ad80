/*
 * Runs the accessibility service under Robolectric against a fake window tree and checks what it
 * does to overlays, media volume, counters and notifications. connect() must run before each test.
 * It grants overlay permission, calls the service's connection callback, sets music volume to 8
 * and enables the ledger. feed() builds the post nodes and installs them as the active window's
 * root. event() then sends a content-changed event for one package and advances the main looper by
 * a second, so work the service posted can run. Assertions read the overlay views through the
 * shadow window manager.
 */
package com.example

import android.app.NotificationManager
import android.content.Context
import android.graphics.Rect
import android.media.AudioManager
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class IceSafeProtectionServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up service and
     * fresh fields.
     */
    private val service = Robolectric.setupService(IceSafeProtectionService::class.java)
    private val audio = service.getSystemService(AudioManager::class.java)
    /**
     * A getter rather than a val, so each use reads the overlays present at that moment; the tests
     * call it before and after events.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views
    /**
     * Every node gets bounds covering the whole display, so each post spans the full screen.
     */
    private val width = service.resources.displayMetrics.widthPixels
    private val height = service.resources.displayMetrics.heightPixels

    @Before
    fun connect() {
        ShadowSettings.setCanDrawOverlays(true)
        // onServiceConnected is protected, so it is reached by reflection; the service's
        // connection setup must run before any event is sent.
        IceSafeProtectionService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Volume 8 is the baseline the tests later expect back after a mute is lifted.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0)
        AttentionLedgerStore.setEnabled(service, true)
        // The first read runs the ledger's logic-version wipe, which keeps only the enabled flag.
        assertTrue(AttentionLedgerStore.isEnabled(service))
    }

    /**
     * Each argument list is one post. Each string becomes a text child of that post, and every
     * post is a visible child of one scrollable full-screen node.
     */
    private fun feed(vararg posts: List<String>): List<AccessibilityNodeInfo> {
        val list = AccessibilityNodeInfo.obtain().apply { isScrollable = true; setBoundsInScreen(Rect(0, 0, width, height)) }
        val nodes = posts.map { texts ->
            AccessibilityNodeInfo.obtain().apply {
                isVisibleToUser = true
                setBoundsInScreen(Rect(0, 0, width, height))
                texts.forEach { text -> shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply { this.text = text }) }
            }
        }
        nodes.forEach { shadowOf(list).addChild(it) }
        // The root is replaced on each call, so an event reads only the latest feed.
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(list) })
        // Returns the post nodes so a test can fingerprint the same node the service saw.
        return nodes
    }

    private fun event(packageName: String) {
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).also { it.packageName = packageName })
        // idleFor runs main-looper tasks delayed by up to one second, such as a deferred overlay
        // or volume change.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    @Test
    fun sponsoredPostIsCoveredCountedOnceMutedAndDismissedForGood() {
        // One post whose two texts are a sponsored label and a Macedonian line.
        val post = feed(listOf("Sponsored", "Нови патики со попуст"))[0]
        event("com.facebook.katana")
        event("com.facebook.katana")
        // 90 is the week-1 ad threshold, so handling the events has initialised the plan
        // preferences.
        assertEquals(90, service.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE).getInt("pref_ads_threshold", 0))

        // The fingerprint text is the post's strings joined with one space, fed together with the
        // same node the service read.
        val fingerprint = ContentFingerprintUtil.calculateStableFingerprint("Sponsored Нови патики со попуст", post)
        // single() also proves the second event for the same post added no second sticker.
        val sticker = windows.single() as LinearLayout
        // The sticker's second child holds the message and its first child the art, described as
        // "title · artist".
        assertEquals(MindfulMessageProvider.forFingerprint(fingerprint), (sticker.getChildAt(1) as TextView).text.toString())
        val art = GalleryImageProvider.getArt(service, fingerprint)
        assertEquals("${art.title} · ${art.artist}", sticker.getChildAt(0).contentDescription)
        // Two events for one post count once, both in the daily counter and in the ledger.
        assertEquals(1, ZenCounter.getTodayCount(service))
        assertEquals(1, AttentionLedgerStore.snapshot(service, 1).blockedAds)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // A long click dismisses the sticker. The looper is idled so the dismissal and the volume
        // restore both run before the asserts.
        sticker.performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertTrue(OwnerOverlayTrainingStore.isDismissed(service, fingerprint))
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // The dismissed fingerprint stays dismissed, so a new event for the same post shows
        // nothing.
        event("com.facebook.katana")
        assertEquals(0, windows.size)
    }

    @Test
    fun leavingTheSocialAppsRemovesStickersAndRestoresTheVolume() {
        // Two posts, a Macedonian-labelled ad and a "People you may know" suggestion, so two
        // separate stickers are expected.
        feed(listOf("Спонзорирано", "Годишен попуст за членови"), listOf("People you may know", "Марко"))
        event("com.instagram.android")
        assertEquals(2, windows.size)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // An event from a launcher package counts as leaving the social apps: both stickers go and
        // the volume returns to 8.
        event("com.android.launcher3")
        assertEquals(0, windows.size)
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun crossedLimitRaisesAnAlertWhoseActionsWork() {
        AttentionLedgerStore.updatePlatformRule(service, "facebook", limitMinutes = 5)
        // 24 records 10 s apart, starting 240 s ago, give 24 × 10 s = 240 s = 4 of the 5 minutes,
        // which is the 80 % in the title.
        val start = System.currentTimeMillis() - 240_000
        for (step in 0..23) AttentionLedgerStore.recordActivity(service, "com.facebook.katana", start + step * 10_000L)
        // An empty feed, so the event only drives the limit check and adds no sticker.
        feed()
        event("com.facebook.katana")
        val notifications = shadowOf(service.getSystemService(NotificationManager::class.java))
        val alert = notifications.allNotifications.single()
        assertEquals("Facebook: 80%", shadowOf(alert).contentTitle)
        // The action order matters below: index 0 is +10 min, 1 is not today, 2 is finish.
        assertEquals(listOf("+10 мин", "Не денес", "Заврши"), alert.actions.map { it.title.toString() })
        val now = System.currentTimeMillis()
        // Fires the action's PendingIntent and idles the looper so its receiver runs before the
        // next assert.
        fun send(action: Int) {
            alert.actions[action].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Records activity at now + step × 10 s and keeps only the steps that returned an alert.
        fun record(steps: IntRange) = steps.mapNotNull { AttentionLedgerStore.recordActivity(service, "com.facebook.katana", now + it * 10_000L) }

        // Finish: a new session starts, and no alert comes for five minutes, though the limit is
        // crossed.
        send(2)
        // Finishing removes the shown alert.
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(emptyList<AttentionLimitAlert>(), record(1..29))
        assertEquals(2, AttentionLedgerStore.snapshot(service, 1).sessions)
        // Step 31 is 310 s after the finish, the first recorded time past the five quiet minutes,
        // so the alert is 100 % of the 5-minute limit.
        assertEquals(listOf(100 to 5), record(31..31).map { it.percent to it.limitMinutes })
        // +10 minutes re-arms the 100 % alert at the extended limit.
        send(0)
        // Among 36 records only one alert comes, at 100 % of 5 + 10 = 15 minutes.
        assertEquals(listOf(100 to 15), record(32..67).map { it.percent to it.limitMinutes })
        // Not today: a re-armed limit stays silent.
        send(1)
        // Raising the limit after "not today" still brings no alert for steps 68 to 74.
        AttentionLedgerStore.updatePlatformRule(service, "facebook", limitMinutes = 6)
        assertEquals(emptyList<AttentionLimitAlert>(), record(68..74))
    }
}
