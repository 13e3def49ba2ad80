/*
 * The launcher activity and its home screen. The home shows ZenCounter's today and all-time counts,
 * kept live by a preference listener, and opens the Attention Ledger, Attention Marketplace, Future
 * Agent and Eye Verification screens. It hosts FirstRunGuide, whose two permission flags are read
 * again on every resume (refreshKey), and OfferAvailabilityPrompt. On start it schedules the monthly
 * payout run, which afterwards reschedules itself.
 */
package com.example

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.NaturalBg
import com.example.ui.theme.NaturalBorder
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

class MainActivity : ComponentActivity() {
    /**
     * resumeCount is Compose state, so each increment in onResume changes HomeScreen's refreshKey
     * and reruns every remember(refreshKey) block.
     */
    private var resumeCount by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With edge-to-edge the home background is drawn behind the status bar. This asks for dark
        // status-bar icons over it, and statusBarsPadding in HomeScreen keeps the text below the
        // bar.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        // This runs on every onCreate, including recreation. The scheduler always uses the same
        // request code and intent, so a new call replaces the pending alarm rather than adding
        // another one.
        MonthlyPayoutScheduler.schedule(this)
        setContent {
            MyApplicationTheme {
                HomeScreen(refreshKey = resumeCount)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may come back from the system settings the guide opened.
        resumeCount++
    }
}

/**
 * True when the protection service is among the enabled accessibility services.
 */
internal fun isProtectionEnabled(context: Context): Boolean {
    // The setting is a colon-separated list of flattened component names, or null when none are
    // enabled. orEmpty turns null into "", which splits to [""]; that entry unflattens to null and
    // matches nothing, giving false.
    val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
    val service = ComponentName(context, IceSafeProtectionService::class.java)
    // Comparing ComponentName objects instead of strings lets both the short "pkg/.Cls" form and
    // the full form of the service's name match.
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
}

@Composable
private fun HomeScreen(refreshKey: Int) {
    val context = LocalContext.current
    // The listener below reacts to any key written to this file. The counts therefore stay live
    // only for changes written here.
    val prefs = remember { context.getSharedPreferences("com.example.icesafe_preferences", Context.MODE_PRIVATE) }
    // Each count is read once when HomeScreen enters composition; after that only the listener
    // updates it.
    var today by remember { mutableIntStateOf(ZenCounter.getTodayCount(context)) }
    var allTime by remember { mutableIntStateOf(ZenCounter.getAllTimeCount(context)) }
    DisposableEffect(prefs) {
        // The changed key is ignored, so any write to the file re-reads both counts.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            today = ZenCounter.getTodayCount(context)
            allTime = ZenCounter.getAllTimeCount(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // SharedPreferences keeps listeners only weakly, so the listener must stay referenced
        // while registered. It is handed to PreferenceListenerDisposable, which DisposableEffect
        // keeps until prefs changes or HomeScreen leaves composition.
        PreferenceListenerDisposable(prefs, listener)
    }
    // This starts the activity from the composition's context, with no extra flags.
    fun open(activity: Class<*>) = context.startActivity(Intent(context, activity))

    Column(
        Modifier
            .fillMaxSize()
            .background(NaturalBg)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 16.dp)
    ) {
        Text("ICE SAFE", color = NaturalHead, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Твоето внимание · Твои услови", color = NaturalSage, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(25.dp), color = NaturalHead) {
            Row(Modifier.padding(20.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                ZenCount("Денес", today, Modifier.weight(1f))
                ZenCount("Вкупно", allTime, Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(16.dp))
        HomeEntry(Icons.Default.QueryStats, "Attention Ledger", "Време, сесии и блокирани реклами") { open(AttentionLedgerActivity::class.java) }
        HomeEntry(Icons.Default.AccountBalanceWallet, "Attention Marketplace", "Demo понуди, паричник и извештаи") { open(AttentionMarketplaceDemoActivity::class.java) }
        HomeEntry(Icons.Default.AutoAwesome, "Future Agent", "Интереси и платформи за агентот") { open(FutureAgentActivity::class.java) }
        HomeEntry(Icons.Default.Visibility, "Eye Verification", "Локална проверка на вниманието") { open(EyeVerificationPrototypeActivity::class.java) }
    }

    // Both checks are cached per refreshKey. They are read again only after onResume, for example
    // when the user returns from the settings screen opened by onGrantOverlay or
    // onGrantAccessibility.
    val overlayGranted = remember(refreshKey) { Settings.canDrawOverlays(context) }
    val accessibilityEnabled = remember(refreshKey) { isProtectionEnabled(context) }
    FirstRunGuide(
        overlayGranted = overlayGranted,
        accessibilityEnabled = accessibilityEnabled,
        refreshKey = refreshKey,
        onGrantOverlay = {
            context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
        },
        onGrantAccessibility = { context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        onOpenMarketplace = { open(AttentionMarketplaceDemoActivity::class.java) },
        onOpenEyeVerification = { open(EyeVerificationPrototypeActivity::class.java) }
    )
    OfferAvailabilityPrompt(onOpenOffers = { open(AttentionMarketplaceDemoActivity::class.java) })
}

@Composable
private fun ZenCount(label: String, count: Int, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(count.toString(), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color.White.copy(alpha = 0.68f), fontSize = 11.sp)
    }
}

@Composable
private fun HomeEntry(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // padding comes before clickable, so the 9.dp gap below each entry does not react to taps.
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NaturalBorder)
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; the title text next to it names the entry for
            // accessibility services.
            Icon(icon, null, Modifier.size(22.dp), tint = NaturalSage)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, color = NaturalHead, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = NaturalSub, fontSize = 11.sp)
            }
        }
    }
}
