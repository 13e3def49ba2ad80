/*
 * Builds a Compose settings screen where the user edits per-platform time limits and categories, a
 * daily ad ceiling and three privacy switches. Every value is loaded once from
 * AttentionLedgerStore into remembered state. Each change handler writes the new value to the
 * store and also updates the local state, so the screen redraws without reading the store again.
 * The private composables below only draw rows and pass user actions up through callbacks. The
 * only state they hold themselves is a dropdown's open flag, which is never saved.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.NaturalBg
import com.example.ui.theme.NaturalBorder
import com.example.ui.theme.NaturalGreenAccent
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalLightSage
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

/**
 * Seeds all state through remember without keys, so the store is read only when this screen enters
 * composition. Changes made to the store elsewhere while the screen is showing will not appear
 * here.
 */
@Composable
fun AttentionContractScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Holds the list of platform rules as one immutable list. The handlers below replace the whole
    // list, which recomposes the card loop.
    var rules by remember { mutableStateOf(AttentionLedgerStore.platformRules(context)) }
    // Holds the ad limit as an unboxed int. The stepper handlers keep it between 0 and 100.
    var adLimit by remember { mutableIntStateOf(AttentionLedgerStore.contractAdLimit(context)) }
    // Reads each privacy flag by a string key. The setter calls further down must use the same
    // key, or a switch would read one preference and write another.
    var noLocation by remember { mutableStateOf(AttentionLedgerStore.privacyRule(context, "no_location")) }
    var noPersonalizedAds by remember { mutableStateOf(AttentionLedgerStore.privacyRule(context, "no_personalized_ads")) }
    var localOnly by remember { mutableStateOf(AttentionLedgerStore.privacyRule(context, "local_only")) }

    // Passes safeDrawing as the content insets, so the padding given to the body keeps it clear of
    // system bars. The top bar adds its own status bar padding.
    Scaffold(
        containerColor = NaturalBg,
        contentWindowInsets = WindowInsets.safeDrawing,
        topBar = {
            ContractTopBar(onBack = onBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp)
                .padding(bottom = 30.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = NaturalHead,
                shape = RoundedCornerShape(25.dp),
                content = AttentionContractFragments.ContractScreen.headerCardContent
            )

            ContractSection("ВРЕМЕ И КАТЕГОРИЈА")
            // Each handler saves to the store first, then rebuilds the list, copying only the rule
            // whose id matches. For example, if a rule is at 30 minutes and the user taps minus,
            // 25 is saved and only that rule becomes 25. If two rules shared an id, both would
            // change locally.
            rules.forEach { rule ->
                PlatformContractCard(
                    rule = rule,
                    categories = AttentionLedgerStore.categories(),
                    onLimitChange = { minutes ->
                        AttentionLedgerStore.updatePlatformRule(context, rule.id, limitMinutes = minutes)
                        rules = rules.map { if (it.id == rule.id) it.copy(limitMinutes = minutes) else it }
                    },
                    onCategoryChange = { category ->
                        AttentionLedgerStore.updatePlatformRule(context, rule.id, category = category)
                        rules = rules.map { if (it.id == rule.id) it.copy(category = category) else it }
                    }
                )
            }

            ContractSection("РЕКЛАМИ")
            // Steps the ad limit by 5 and clamps it to 0..100. From 3, decrease gives 0. From 98,
            // increase gives 100. The store receives the value just assigned, because reading the
            // delegated property right after setting it returns the new value.
            RuleStepper(
                icon = Icons.Default.VisibilityOff,
                title = "Прифатлив дневен максимум",
                subtitle = "$adLimit реклами",
                onDecrease = {
                    adLimit = (adLimit - 5).coerceAtLeast(0)
                    AttentionLedgerStore.setContractAdLimit(context, adLimit)
                },
                onIncrease = {
                    adLimit = (adLimit + 5).coerceAtMost(100)
                    AttentionLedgerStore.setContractAdLimit(context, adLimit)
                }
            )
            // Shows a fixed explanatory note under the stepper. It reads and writes no state.
            Text(
                "Ова е твој услов за идното преговарање. Сегашното блокирање продолжува според 8-неделниот план.",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = NaturalSub,
                fontSize = 10.sp,
                lineHeight = 15.sp
            )

            // Each switch handler updates local state first, then saves the same value to the
            // store under the key the screen used when loading it.
            ContractSection("ПРИВАТНОСТ")
            PrivacyRule("Без користење локација", "no_location", noLocation) {
                noLocation = it
                AttentionLedgerStore.setPrivacyRule(context, "no_location", it)
            }
            PrivacyRule("Без персонализирани реклами", "no_personalized_ads", noPersonalizedAds) {
                noPersonalizedAds = it
                AttentionLedgerStore.setPrivacyRule(context, "no_personalized_ads", it)
            }
            PrivacyRule("Историјата останува на уредот", "local_only", localOnly) {
                localOnly = it
                AttentionLedgerStore.setPrivacyRule(context, "local_only", it)
            }
            Spacer(Modifier.height(18.dp))
            // The footer says changes are saved at once. This matches the handlers above, which
            // write to the store on every tap; there is no separate save step.
            Surface(modifier = Modifier.fillMaxWidth(), color = NaturalLightSage, shape = RoundedCornerShape(17.dp)) {
                Text("Сите промени се зачувуваат веднаш на уредот.", modifier = Modifier.padding(14.dp), color = NaturalGreenAccent, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Draws the top bar as a plain Row instead of a Material app bar. statusBarsPadding moves it below
 * the status bar.
 */
@Composable
private fun ContractTopBar(onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NaturalBg)
            .statusBarsPadding()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Passes null as the icon's content description, so the back button has no spoken label.
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null, tint = NaturalHead) }
        Column {
            Text("Attention Contract", color = NaturalHead, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text("Твои правила · Твоја контрола", color = NaturalSage, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws a section heading. The 24dp top padding separates one group of settings from the next.
 */
@Composable
private fun ContractSection(text: String) { Text(text, modifier = Modifier.padding(top = 24.dp, bottom = 10.dp), color = NaturalSub, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp) }

/**
 * Displays the limit and category straight from the rule it is given. The numbers on screen change
 * only after the caller passes in an updated rule.
 */
@Composable
private fun PlatformContractCard(rule: AttentionPlatformRule, categories: List<String>, onLimitChange: (Int) -> Unit, onCategoryChange: (String) -> Unit) {
    // Tracks whether this card's menu is open. This is local to the card and is lost when the card
    // leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp),
        color = Color.White,
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.dp, NaturalBorder)
    ) {
        Column(modifier = Modifier.padding(15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(38.dp).clip(CircleShape).background(NaturalLightSage), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Public, null, tint = NaturalSage, modifier = Modifier.size(18.dp))
                }
                Spacer(Modifier.width(11.dp))
                Text(rule.name, modifier = Modifier.weight(1f), color = NaturalHead, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Clamps the limit to 5..180 minutes. At 5, minus still calls onLimitChange with
                // 5, and at 178, plus gives 180. The callback fires even when the value stays the
                // same, so the store is written anyway.
                IconButton(onClick = { onLimitChange((rule.limitMinutes - 5).coerceAtLeast(5)) }) { Icon(Icons.Default.Remove, null, tint = NaturalSub) }
                Text("${rule.limitMinutes}м", color = NaturalSage, fontWeight = FontWeight.Bold)
                IconButton(onClick = { onLimitChange((rule.limitMinutes + 5).coerceAtMost(180)) }) { Icon(Icons.Default.Add, null, tint = NaturalSub) }
            }
            Box {
                // Wraps the field and the DropdownMenu in one Box, so the menu opens anchored to
                // the category field.
                Surface(modifier = Modifier.fillMaxWidth().clickable { expanded = true }, color = NaturalLightSage, shape = RoundedCornerShape(12.dp)) {
                    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(rule.category, modifier = Modifier.weight(1f), color = NaturalGreenAccent, fontSize = 11.sp)
                        Icon(Icons.Default.ArrowDropDown, null, tint = NaturalSage)
                    }
                }
                DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    // Reports the chosen category, then closes the menu. Picking the category that
                    // is already set still triggers a store write.
                    categories.forEach { category -> DropdownMenuItem(text = { Text(category) }, onClick = { onCategoryChange(category); expanded = false }) }
                }
            }
        }
    }
}

/**
 * Draws a generic stepper row that does not know its value. The caller formats the subtitle and
 * handles clamping in its two callbacks.
 */
@Composable
private fun RuleStepper(icon: ImageVector, title: String, subtitle: String, onDecrease: () -> Unit, onIncrease: () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, NaturalBorder)) {
        Row(modifier = Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = NaturalSage)
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = NaturalHead, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = NaturalSub, fontSize = 11.sp)
            }
            IconButton(onClick = onDecrease) { Icon(Icons.Default.Remove, null, tint = NaturalSub) }
            IconButton(onClick = onIncrease) { Icon(Icons.Default.Add, null, tint = NaturalSub) }
        }
    }
}

/**
 * Uses a controlled Switch whose position comes only from checked. If the caller's onChange did
 * not update the state it passes back in, the switch would spring back to its old position.
 */
@Composable
private fun PrivacyRule(title: String, key: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 9.dp), color = Color.White, shape = RoundedCornerShape(17.dp), border = BorderStroke(1.dp, NaturalBorder)) {
        Row(modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Lock, null, tint = NaturalSage, modifier = Modifier.size(19.dp))
            Spacer(Modifier.width(11.dp))
            Text(title, modifier = Modifier.weight(1f), color = NaturalHead, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = NaturalSage))
        }
    }
}

/**
 * Shows AttentionContractScreen edge to edge under the app theme and finishes when the screen calls
 * back.
 */
class AttentionContractActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent {
            MyApplicationTheme {
                AttentionContractScreen(onBack = { finish() })
            }
        }
    }
}
