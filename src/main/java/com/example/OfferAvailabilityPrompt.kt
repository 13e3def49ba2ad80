/*
 * Reads a first-run preference flag once and, if it is set, shows a dialog whose title, body and
 * confirm label depend on whether any demo offer is already accepted. The offer counts come from
 * AttentionMarketplaceDemoStore on every recomposition while the dialog is visible. Every way of
 * closing the dialog only flips local remembered state. That state is not persisted, so the dialog
 * shows again whenever this composable re-enters composition while the flag is still true.
 */
package com.example

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

/**
 * In-app prompt shown once the setup guide has been completed, telling the user how
 * many demo offers are available or already accepted. On confirmation, [onOpenOffers]
 * is invoked.
 */
@Composable
fun OfferAvailabilityPrompt(
    onOpenOffers: () -> Unit
) {
    val context = LocalContext.current
    // The flag is read only on first composition, so a later change to it is not seen by this
    // instance.
    val guideCompleted = remember {
        context.getSharedPreferences("com.example.icesafe_first_run", Context.MODE_PRIVATE)
            .getBoolean("setup_guide_completed_v1", false)
    }
    // Only dismiss ever sets this to false, and nothing here sets it back to true.
    var visible by remember { mutableStateOf(guideCompleted) }
    if (!visible) return
    // Not remembered, so the counts stay current: with 2 accepted offers the title uses 2, and
    // with 0 accepted and 5 offers it uses 5.
    val acceptedCount = AttentionMarketplaceDemoStore.acceptedOfferIds(context).size
    val availableCount = AttentionMarketplaceDemoStore.offers(context).size
    val hasAcceptedOffers = acceptedCount > 0
    // One lambda shared by the outside-tap dismissal and both buttons, so every exit path hides
    // the dialog the same way.
    val dismiss = { visible = false }

    // Confirm hides the dialog before calling onOpenOffers, so it is already gone when the
    // callback runs.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            Button(
                onClick = {
                    dismiss()
                    onOpenOffers()
                },
                colors = ButtonDefaults.buttonColors(containerColor = NaturalSage)
            ) {
                Text(
                    if (hasAcceptedOffers) "Отвори понуди" else "Разгледај и прифати"
                )
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) {
                Text("Не сега", fontWeight = FontWeight.Medium)
            }
        },
        icon = {
            Text("💰")
        },
        title = {
            Text(
                if (hasAcceptedOffers) {
                    "Имате $acceptedCount активни demo-понуди"
                } else {
                    "Имате $availableCount demo-понуди"
                },
                fontWeight = FontWeight.Bold,
                color = NaturalHead
            )
        },
        text = {
            Text(
                if (hasAcceptedOffers) {
                    "Понудите се гледаат доброволно во ICE SAFE Attention Session. Ништо не се прикажува над Facebook или Instagram."
                } else {
                    "Разгледајте ги условите и прифатете само ако сакате. Ова е локална симулација без вистински пари."
                },
                color = NaturalSub
            )
        }
    )
}
