/*
 * Drives a four-step setup dialog from a single remembered integer step. Each composition maps
 * that step to a GuideContent, which one AlertDialog renders. The caller supplies the permission
 * flags and the callbacks that open system or in-app screens. Step changes happen only inside
 * button handlers, and finish() persists completion so later launches start at -1.
 */
package com.example

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.WavingHand
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

/**
 * The completion flag lives under this key in the private preferences file named below; getBoolean
 * defaults to false, so renaming either string makes the guide appear again on every install.
 */
private const val GUIDE_COMPLETED = "setup_guide_completed_v1"
private const val GUIDE_PREFS = "com.example.icesafe_first_run"

/**
 * Еднократен водич при прво стартување. Откако корисникот ќе го заврши или
 * прескокне, водичот повеќе не се прикажува при отворање.
 */
@Composable
fun FirstRunGuide(
    overlayGranted: Boolean,
    accessibilityEnabled: Boolean,
    refreshKey: Int,
    onGrantOverlay: () -> Unit,
    onGrantAccessibility: () -> Unit,
    onOpenMarketplace: () -> Unit,
    onOpenEyeVerification: () -> Unit
) {
    val ctx = LocalContext.current
    // remember keeps the same SharedPreferences instance across recompositions instead of looking
    // it up on each one.
    val prefs = remember { ctx.getSharedPreferences(GUIDE_PREFS, Context.MODE_PRIVATE) }
    // -1 means the guide has already been completed
    val step = remember { mutableIntStateOf(if (prefs.getBoolean(GUIDE_COMPLETED, false)) -1 else 0) }

    // Returning before any content is built means a completed guide emits no dialog at all.
    if (step.intValue < 0) return

    // Shared by the final action and the skip button. apply() writes the flag in the background,
    // while setting the step to -1 forces a recomposition that reaches the early return and
    // removes the dialog immediately.
    fun finish() {
        prefs.edit().putBoolean(GUIDE_COMPLETED, true).apply()
        step.intValue = -1
    }

    // Read on every composition, before a step is chosen, so the last step reflects the mode
    // stored at the moment it is shown, including any change made on the marketplace screen.
    val marketplaceMode = AttentionMarketplaceDemoStore.mode(ctx)
    val content = when (step.intValue) {
        0 -> GuideContent(
            icon = Icons.Default.WavingHand,
            counter = "1 / 4",
            title = "Добредојде во ICE SAFE",
            message = "Ќе наместиме заштита и режим за внимание. Потребни се само неколку кратки чекори.",
            action = "Започни",
            onAction = { step.intValue = 1 }
        )
        // This step advances only when both flags are true. Otherwise its button launches the
        // missing grant and leaves the step at 1; the texts update once the caller recomposes with
        // new flags. For example, with both flags false the button reads "Дозволи заштита". With
        // only accessibility granted it reads "Дозволи приказ", and with both granted it moves to
        // step 2.
        1 -> GuideContent(
            icon = Icons.Default.Security,
            counter = "2 / 4 · ЗАШТИТА",
            title = if (accessibilityEnabled && overlayGranted)
                "Заштитата е подготвена"
            else "Вклучи ги двете дозволи",
            message = if (!accessibilityEnabled)
                "Accessibility му овозможува на ICE SAFE да ги препознае рекламите на избраните мрежи."
            else if (!overlayGranted)
                "Приказот овозможува Zen налепница и бројач над рекламата."
            else "ICE SAFE сега може да работи во позадина на избраните социјални мрежи.",
            action = when {
                !accessibilityEnabled -> "Дозволи заштита"
                !overlayGranted -> "Дозволи приказ"
                else -> "Продолжи"
            },
            onAction = {
                when {
                    // Accessibility is always requested before overlay, matching the order of the
                    // title, message and label checks above.
                    !accessibilityEnabled -> onGrantAccessibility()
                    !overlayGranted -> onGrantOverlay()
                    else -> step.intValue = 2
                }
            }
        )
        // The step becomes 3 before the marketplace opens, so the final screen is already waiting
        // when the user returns.
        2 -> GuideContent(
            icon = Icons.Default.Handshake,
            counter = "3 / 4 · ВНИМАНИЕ",
            title = "Избери како работи ICE SAFE",
            message = "Избери „Само заштита“ или „Отворен сум за понуди“. Demo-понудата се прифаќа само еднаш.",
            action = "Избери режим",
            onAction = {
                step.intValue = 3
                onOpenMarketplace()
            }
        )
        else -> if (marketplaceMode == MarketplaceMode.OPEN_TO_OFFERS) {
            // finish() runs before eye verification opens, so the guide is marked complete even if
            // the user never returns to it.
            GuideContent(
                icon = Icons.Default.CheckCircle,
                counter = "4 / 4 · DEMO",
                title = "Понудите се подготвени",
                message = "За потврдено внимание намести го локалниот Eye Verification. Камерата не снима и не зачувува кадри.",
                action = "Намести Eye Verification",
                onAction = {
                    finish()
                    onOpenEyeVerification()
                }
            )
        } else {
            GuideContent(
                icon = Icons.Default.CheckCircle,
                counter = "4 / 4",
                title = "ICE SAFE е подготвен",
                message = "Заштитата работи во позадина. Отвори социјална мрежа и продолжи нормално.",
                action = "Заврши",
                onAction = { finish() }
            )
        }
    }

    // onDismissRequest is empty, so back presses and outside taps are ignored. The dialog closes
    // only through its two buttons.
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(content.icon, null, Modifier.size(30.dp), tint = NaturalSage) },
        title = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(content.counter, color = NaturalSage, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(5.dp))
                Text(content.title, color = NaturalHead, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
        },
        text = {
            Text(content.message, color = NaturalSub, fontSize = 12.sp, lineHeight = 17.sp)
        },
        confirmButton = {
            Button(
                onClick = content.onAction,
                colors = ButtonDefaults.buttonColors(containerColor = NaturalSage)
            ) { Text(content.action, fontWeight = FontWeight.Bold) }
        },
        dismissButton = {
            TextButton(onClick = { finish() }) {
                // Skipping from any step calls finish(), which persists completion exactly like
                // reaching the end.
                Box(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) { Text("Прескокни") }
            }
        }
    )
}

/**
 * Bundles everything one step shows: the counter, title, message, button label and the handler the
 * confirm button calls.
 */
private data class GuideContent(
    val icon: ImageVector,
    val counter: String,
    val title: String,
    val message: String,
    val action: String,
    val onAction: () -> Unit
)
