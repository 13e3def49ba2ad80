/*
 * Shows FutureAgentScreen edge to edge under the app theme, and finishes the activity when the
 * screen calls its back callback.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.example.ui.theme.MyApplicationTheme

class FutureAgentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Asks for dark status-bar icons, since edge-to-edge content now draws under the bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent {
            MyApplicationTheme {
                FutureAgentScreen(
                    onBack = { finish() }
                )
            }
        }
    }
}
