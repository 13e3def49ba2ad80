/*
 * Renders the Attention Ledger screen, which shows how much time was active and saved, the session
 * count and blocked ads per platform, plus a money estimate of the saved time.
 * AttentionLedgerScreen keeps the state: the enabled flag, the daily or weekly period, the hourly
 * value and the latest snapshot. It reads them from AttentionLedgerStore and writes user changes
 * back through it. A coroutine polls the store every second, so the metrics follow live data. The
 * private composables below only draw the values and callbacks they are given and hold no state of
 * their own.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.NaturalBg
import com.example.ui.theme.NaturalBorder
import com.example.ui.theme.NaturalBorderDark
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalLightSage
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Holds all mutable screen state and hands plain values and lambdas to the stateless cards below,
 * so any new persisted setting should be wired in here.
 */
@Composable
fun AttentionLedgerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // These remember blocks take no key and read the store only on first composition, so a change
    // the store gets from elsewhere shows up only when the screen is composed again.
    var enabled by remember { mutableStateOf(AttentionLedgerStore.isEnabled(context)) }
    // Selects the period passed to the snapshot: false asks AttentionLedgerStore.snapshot for 1
    // and true asks for 7.
    var weekly by remember { mutableStateOf(false) }
    var hourlyValue by remember { mutableFloatStateOf(AttentionLedgerStore.hourlyValue(context)) }
    // Seeded with the one-period snapshot, so the first frame shows daily figures before the
    // polling effect runs.
    var snapshot by remember { mutableStateOf(AttentionLedgerStore.snapshot(context, 1)) }
    // Keyed on enabled, so it runs on first composition and again on every toggle. Each run that
    // sees enabled as true schedules the report again, including when the screen opens with the
    // agent already on.
    LaunchedEffect(enabled) {
        if (enabled) {
            AttentionDailyReportScheduler.schedule(context)
            // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU), so older
            // devices skip the request entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // LocalContext is not always an Activity. When the cast gives null the permission
                // is simply not requested, and no error reaches the user.
                val activity = context as? Activity
                if (activity != null) {
                    // The request result is not handled in this file, so the screen behaves the
                    // same whether the user grants or denies.
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        8104
                    )
                }
            }
        }
    }
    // Keying on both weekly and enabled cancels the running loop and starts a new one on every
    // change, so the new period or toggle state shows at once instead of after up to a second. The
    // loop ends only when the effect is cancelled, either by a key change or by the screen leaving
    // composition.
    LaunchedEffect(weekly, enabled) {
        // Refresh the ledger snapshot once per second.
        while (true) {
            // The period argument is taken again on every pass, so it always matches the weekly
            // value this effect instance was started with.
            snapshot = AttentionLedgerStore.snapshot(context, if (weekly) 7 else 1)
            delay(1_000)
        }
    }
    Scaffold(
        topBar = { LedgerTopBar(onBack) },
        containerColor = NaturalBg,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp)
                .padding(bottom = 30.dp)
        ) {
            // Local state is updated first for an immediate redraw, then persisted. Turning the
            // agent on also schedules the report here, in addition to the scheduling done by the
            // effect keyed on enabled.
            AgentControlCard(enabled) {
                enabled = it
                AttentionLedgerStore.setEnabled(context, it)
                if (it) AttentionDailyReportScheduler.schedule(context)
            }
            Spacer(Modifier.height(12.dp))
            // Starts AttentionContractActivity from this screen's context, so the contract opens
            // on top of the ledger.
            ContractLaunchCard {
                context.startActivity(Intent(context, AttentionContractActivity::class.java))
            }
            Spacer(Modifier.height(16.dp))
            // Changing the period only flips local state, and the polling effect reacts to that
            // key.
            PeriodSelector(weekly) { weekly = it }
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The two rows form a two-by-two grid. weight(1f) splits each row evenly after the
                // 10 dp spacing.
                LedgerMetric(
                    "Активно време",
                    formatDuration(snapshot.activeMillis),
                    Icons.Default.Schedule,
                    Modifier.weight(1f)
                )
                LedgerMetric(
                    "Спасено време",
                    formatDuration(snapshot.savedMillis),
                    Icons.Default.Shield,
                    Modifier.weight(1f)
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                LedgerMetric(
                    "Сесии",
                    snapshot.sessions.toString(),
                    Icons.Default.TouchApp,
                    Modifier.weight(1f)
                )
                LedgerMetric(
                    "Блокирани реклами",
                    snapshot.blockedAds.toString(),
                    Icons.Default.VisibilityOff,
                    Modifier.weight(1f)
                )
            }
            LedgerSectionLabel("ПО ПЛАТФОРМА")
            // An empty platforms list swaps in a placeholder whose text depends on enabled,
            // guiding the user either to turn the agent on or to open a platform.
            if (snapshot.platforms.isEmpty()) {
                EmptyLedgerCard(enabled)
            } else {
                snapshot.platforms.forEach { PlatformLedgerRow(it) }
            }
            LedgerSectionLabel("ВРЕДНОСТ НА ВНИМАНИЕТО")
            // The euro estimate is recomputed from savedMillis on every snapshot refresh, so it
            // grows live while time is being saved.
            ValueCard(
                hourlyValue = hourlyValue,
                savedMillis = snapshot.savedMillis,
                onDecrease = {
                    hourlyValue = (hourlyValue - 1f).coerceAtLeast(1f)
                    AttentionLedgerStore.setHourlyValue(context, hourlyValue)
                },
                onIncrease = {
                    hourlyValue = (hourlyValue + 1f).coerceAtMost(100f)
                    AttentionLedgerStore.setHourlyValue(context, hourlyValue)
                }
            )
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.Lock, null, Modifier.size(16.dp), tint = NaturalSub)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Сè се мери и зачувува локално. ICE SAFE не испраќа историја на користење.",
                    color = NaturalSub,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
            Spacer(Modifier.height(9.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Default.Notifications, null, Modifier.size(16.dp), tint = NaturalSub)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Краткиот дневен извештај е закажан за 20:00 кога агентот е вклучен.",
                    color = NaturalSub,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/**
 * A full-width tappable card. The whole surface is the click target, and its content is drawn by
 * ContractLaunchCardContent.
 */
@Composable
private fun ContractLaunchCard(onClick: () -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(19.dp),
        color = NaturalLightSage,
        border = BorderStroke(1.dp, NaturalBorderDark)
    ) {
        ContractLaunchCardContent()
    }
}

/**
 * A custom header row used as the Scaffold topBar. statusBarsPadding keeps the back button and
 * titles below the system status bar.
 */
@Composable
private fun LedgerTopBar(onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(NaturalBg)
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onBack) { BackIcon() }
        Column {
            Text(
                "Attention Ledger",
                color = NaturalHead,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Measure · Value · Control",
                color = NaturalSage,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * The dark control card for the agent. The switch hands every flip straight to onChange and keeps
 * no state, so the caller must feed back the new enabled value for it to move.
 */
@Composable
private fun AgentControlCard(enabled: Boolean, onChange: (Boolean) -> Unit) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(25.dp),
        color = NaturalHead
    ) {
        Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(NaturalSage),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.AutoAwesome, null, tint = Color.White)
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "МОЈОТ АГЕНТ",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The subtitle follows the enabled flag passed in, so it always matches the
                // switch.
                Text(
                    if (enabled) "Автоматското мерење е активно" else "Мерењето е исклучено",
                    color = Color.White.copy(alpha = 0.68f),
                    fontSize = 11.sp
                )
            }
            Switch(
                checked = enabled,
                onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = NaturalSage
                )
            )
        }
    }
}

/**
 * A two-segment toggle in which exactly one segment is selected: the daily segment when weekly is
 * false and the weekly one otherwise. itemShape(index, 2) rounds the outer corners of the first
 * and last segments.
 */
@Composable
private fun PeriodSelector(weekly: Boolean, onChange: (Boolean) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        SegmentedButton(
            selected = !weekly,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            label = { DailySegmentLabel() }
        )
        SegmentedButton(
            selected = weekly,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            label = { WeeklySegmentLabel() }
        )
    }
}

/**
 * One metric tile. The caller's modifier comes first so that row weights apply to the whole
 * Surface.
 */
@Composable
private fun LedgerMetric(
    label: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier
) {
    Surface(
        modifier,
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NaturalBorder)
    ) {
        Column(Modifier.padding(15.dp)) {
            Icon(icon, null, Modifier.size(20.dp), tint = NaturalSage)
            Spacer(Modifier.height(10.dp))
            Text(value, color = NaturalHead, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(label, color = NaturalSub, fontSize = 10.sp, lineHeight = 13.sp)
        }
    }
}

/**
 * Section headings get fixed top and bottom padding, which also sets the vertical rhythm between
 * the metric grid, the platform list and the value card.
 */
@Composable
private fun LedgerSectionLabel(text: String) {
    Text(
        text,
        Modifier.padding(top = 24.dp, bottom = 10.dp),
        color = NaturalSub,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}

/**
 * One line per platform, with its name, session and ad counts on the left and its active time on
 * the right. The 9 dp bottom padding spaces stacked rows apart.
 */
@Composable
private fun PlatformLedgerRow(platform: PlatformAttention) {
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 9.dp),
        shape = RoundedCornerShape(17.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NaturalBorder)
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(NaturalLightSage),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Public, null, Modifier.size(19.dp), tint = NaturalSage)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    platform.name,
                    color = NaturalHead,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${platform.sessions} сесии · ${platform.blockedAds} реклами",
                    color = NaturalSub,
                    fontSize = 10.sp
                )
            }
            Text(
                formatDuration(platform.activeMillis),
                color = NaturalSage,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Placeholder for a period with no platform data. Both lines switch on enabled, telling the user
 * what action is still missing.
 */
@Composable
private fun EmptyLedgerCard(enabled: Boolean) {
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = NaturalLightSage
    ) {
        Column(Modifier.padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.QueryStats, null, Modifier.size(30.dp), tint = NaturalSage)
            Spacer(Modifier.height(8.dp))
            Text(
                if (enabled) "Чекам активност" else "Вклучи го агентот",
                color = NaturalHead,
                fontWeight = FontWeight.Bold
            )
            Text(
                if (enabled) "Отвори избрана социјална мрежа за да започне мерењето."
                else "Едно копче го активира автоматското мерење.",
                color = NaturalSub,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Shows the saved-time estimate and the hourly value control. It only calls onDecrease and
 * onIncrease; clamping and saving happen in the caller.
 */
@Composable
private fun ValueCard(
    hourlyValue: Float,
    savedMillis: Long,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // Converts milliseconds to hours and multiplies by the hourly value. For example, 5,400,000 ms
    // is 1.5 h, and at 12 that gives 18.0, shown as €18.00.
    val savedEur = savedMillis / 3_600_000.0 * hourlyValue
    Surface(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White,
        border = BorderStroke(1.dp, NaturalBorder)
    ) {
        Column(Modifier.padding(18.dp)) {
            Text(
                "Проценета спасена вредност",
                color = NaturalSub,
                fontSize = 11.sp
            )
            // Locale.US fixes the decimal point as a dot whatever the device locale is.
            Text(
                String.format(Locale.US, "€%.2f", savedEur),
                color = NaturalHead,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Лична вредност",
                    Modifier.weight(1f),
                    color = NaturalHead,
                    fontSize = 12.sp
                )
                IconButton(onDecrease) { DecreaseIcon() }
                // toInt truncates the value, though the steps are whole units anyway.
                Text(
                    "${hourlyValue.toInt()} €/час",
                    color = NaturalSage,
                    fontWeight = FontWeight.Bold
                )
                IconButton(onIncrease) { IncreaseIcon() }
            }
            HorizontalDivider(color = NaturalBorder)
            Spacer(Modifier.height(10.dp))
            Text(
                "Формула: спасени минути × лична вредност на час. Ова е процена, не заработка или исплата.",
                color = NaturalSub,
                fontSize = 10.sp,
                lineHeight = 15.sp
            )
        }
    }
}

/**
 * Turns milliseconds into a short label using integer division, so partial minutes are dropped.
 * For example, 3,780,000 ms gives 63 minutes, hence 1 hour and 3 minutes, shown as "1ч 3м".
 */
private fun formatDuration(millis: Long): String {
    val total = millis / 60_000
    val hours = total / 60
    val minutes = total % 60
    // Falls through from hours to minutes to seconds. Below one minute but at least 1,000 ms it
    // shows seconds (45,000 ms gives "45с"). Anything under a second, zero or negative values give
    // "0м".
    return if (hours > 0) "${hours}ч ${minutes}м"
    else if (total > 0) "${total}м" else if (millis >= 1_000) "${millis / 1_000}с" else "0м"
}

/**
 * Shows AttentionLedgerScreen edge to edge under the app theme and finishes when the screen calls
 * back.
 */
class AttentionLedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent {
            MyApplicationTheme {
                AttentionLedgerScreen(onBack = { finish() })
            }
        }
    }
}
