/*
 * Future Agent registration screen. It shows whether the user is registered and lets them pick
 * interests (AttentionLedgerStore.categories) and platforms (AttentionLedgerStore's platforms,
 * shown by name and saved by id, which is what the ledger's platform selection reads). Register,
 * update and unregister go through FutureAgentRegistrationStore.
 */
package com.example

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NaturalBg
import com.example.ui.theme.NaturalBorder
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FutureAgentScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { FutureAgentRegistrationStore(context) }
    var registered by remember { mutableStateOf(store.isRegistered) }
    var interests by remember { mutableStateOf(store.selectedInterests()) }
    var platforms by remember { mutableStateOf(store.selectedPlatforms()) }
    val platformRules = remember { AttentionLedgerStore.platformRules(context) }

    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(NaturalBg).statusBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onBack) { BackIcon() }
                Column {
                    Text("Future Agent", color = NaturalHead, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("Интереси · Платформи · Согласност", color = NaturalSage, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        },
        containerColor = NaturalBg,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp)
        ) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(25.dp), color = NaturalHead) {
                Column(Modifier.padding(20.dp)) {
                    Text(if (registered) "РЕГИСТРИРАН СИ" else "НЕ СИ РЕГИСТРИРАН", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "Агентот ќе ги користи само избраните интереси и платформи. Мерењето во Ledger ги следи избраните платформи.",
                        color = Color.White.copy(alpha = 0.68f),
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                }
            }
            AgentSection("ИНТЕРЕСИ")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AttentionLedgerStore.categories().forEach { category ->
                    FilterChip(
                        selected = category in interests,
                        onClick = { interests = if (category in interests) interests - category else interests + category },
                        label = { Text(category) }
                    )
                }
            }
            AgentSection("ПЛАТФОРМИ")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                platformRules.forEach { rule ->
                    FilterChip(
                        selected = rule.id in platforms,
                        onClick = { platforms = if (rule.id in platforms) platforms - rule.id else platforms + rule.id },
                        label = { Text(rule.name) }
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            if (!registered) {
                Button(
                    onClick = {
                        store.register(interests, platforms)
                        registered = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = NaturalSage)
                ) { Text("Регистрирај се", fontWeight = FontWeight.Bold) }
            } else {
                Button(
                    onClick = { store.updateSelections(interests, platforms) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = NaturalSage)
                ) { Text("Зачувај избор", fontWeight = FontWeight.Bold) }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = {
                        store.unregister()
                        registered = false
                        interests = emptySet()
                        platforms = emptySet()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(1.dp, NaturalBorder)
                ) { Text("Одјави се", color = NaturalSub) }
            }
        }
    }
}

@Composable
private fun AgentSection(text: String) {
    Text(text, Modifier.padding(top = 24.dp, bottom = 10.dp), color = NaturalSub, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
}
