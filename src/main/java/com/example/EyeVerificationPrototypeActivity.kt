/*
 * Shows the eye verification prototype screen edge to edge under the app theme, finishing the
 * activity when the screen requests close.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import com.example.ui.theme.MyApplicationTheme

class EyeVerificationPrototypeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Asks for dark status bar icons, since edge-to-edge lets content draw behind the status
        // bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent {
            MyApplicationTheme {
                EyeVerificationPrototypeScreen(onClose = { finish() })
            }
        }
    }
}
