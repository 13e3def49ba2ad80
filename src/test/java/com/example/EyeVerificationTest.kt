/*
 * Runs the eye verification prototype screen and its foreground service under Robolectric, with
 * camera permission already granted. The screen must show its model load error and must not offer
 * saving without calibration. Once consent is saved, the service runs in the foreground with an
 * active session until ACTION_STOP. After that, consent is off and destroying the service ends the
 * session.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EyeVerificationTest {
    /**
     * Grants the camera permission before the wrapped statement runs.
     */
    private val grantCamera = TestRule { base, _ ->
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
        base
    }
    private val compose = createAndroidComposeRule<EyeVerificationPrototypeActivity>()
    /**
     * grantCamera is the outer rule, so the permission exists before the compose rule launches the
     * activity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(grantCamera).around(compose)

    @Test
    fun screenShowsTheModelMessageAndCannotEnableWithoutCalibration() {
        compose.onNodeWithText("Моделот не може да се вчита").assertExists()
        // Pressing calibrate centre does not reveal the save-and-enable button.
        compose.onNodeWithText("Калибрирај центар").performClick()
        compose.onNodeWithText("Зачувај и вклучи").assertDoesNotExist()
        // Nothing was saved, so there is no earlier consent to restart from.
        assertFalse(EyeVerificationConsentStore.startIfPreviouslyEnabled(compose.activity))
    }

    @Test
    fun serviceRunsInTheForegroundUntilStop() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Stores the two calibration values and turns consent on.
        EyeVerificationConsentStore.saveAndEnable(context, 0.4f, 0.6f)
        // create followed by startCommand with flags 0 and start id 1 runs the service as a start
        // request would.
        val controller = Robolectric.buildService(EyeAttentionForegroundService::class.java, Intent(context, EyeAttentionForegroundService::class.java)).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertTrue(EyeAttentionSessionState.active)
        // No face model ships, so the session reports UNCERTAIN.
        assertEquals(EyeAttentionState.UNCERTAIN, EyeAttentionSessionState.state)

        controller.withIntent(Intent(context, EyeAttentionForegroundService::class.java).setAction(EyeAttentionForegroundService.ACTION_STOP)).startCommand(0, 2)
        // The stop intent, with start id 2, makes the service stop itself and also leaves consent
        // off.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(EyeVerificationConsentStore.startIfPreviouslyEnabled(context))
        controller.destroy()
        // The check for an inactive session comes only after destroy.
        assertFalse(EyeAttentionSessionState.active)
    }
}
