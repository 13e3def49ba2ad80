/*
 * Holds fixed composable UI fragments as lambdas stored in object fields, so each is built once
 * and can be passed to other composables as a content slot. They are grouped under a nested object
 * for the attention-contract screen. None of them holds state or takes parameters, so each renders
 * the same way every time. Two of them build styled text cards using theme colours, and the rest
 * are icons for back, decrease and increase buttons.
 */
package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.NaturalGreenAccent
import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage

internal object AttentionContractFragments {

    /**
     * As a Kotlin object, its fields are initialised once, on first access, and then reused for
     * every recomposition that refers to them.
     */
    internal object ContractScreen {
        /**
         * Header card content, stacked top to bottom: a small spaced-out label, a large white
         * headline, then dimmer explanatory body text.
         */
        internal val headerCardContent: @Composable () -> Unit = @Composable {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "МОИТЕ УСЛОВИ",
                    color = NaturalSage,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // The 9dp gap separates the label from the headline; the 8dp gap below does the
                // same for the body text.
                Spacer(Modifier.height(9.dp))
                Text(
                    "Јас одлучувам како се користи моето внимание.",
                    color = Color.White,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.sp
                )
                Spacer(Modifier.height(8.dp))
                // Alpha 0.68 keeps the body text visibly weaker than the full-white headline above
                // it.
                Text(
                    "ICE SAFE автоматски ги применува временските предупредувања. Правилата за платформите се подготвуваат за идното преговарање.",
                    color = Color.White.copy(alpha = 0.68f),
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
        /**
         * Notice row with an icon, then wrapping text in the accent colour; Alignment.Top keeps
         * the icon level with the first line when the text spans several lines.
         */
        internal val agentNoticeContent: @Composable () -> Unit = @Composable {
            Row(
                modifier = Modifier.padding(15.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The null content description makes screen readers skip the icon, leaving the
                // adjacent text to carry the meaning.
                Icon(
                    Icons.Default.Handshake,
                    null,
                    Modifier.size(20.dp),
                    NaturalSage
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    "Преговарачкиот агент сè уште не контактира платформи и не ветува исплата. Овој договор сега управува со локалните предупредувања и ги документира твоите услови.",
                    color = NaturalGreenAccent,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
        /**
         * Back arrow tinted with the theme head colour; the string is its accessibility
         * description.
         */
        internal val backIcon: @Composable () -> Unit = @Composable {
            Icon(
                Icons.Default.ArrowBack,
                "Назад",
                tint = NaturalHead
            )
        }
        /**
         * These icons pass no tint, so Icon uses the current content colour of its surrounding
         * button.
         */
        internal val limitDecreaseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Remove, "Намали")
        }
        internal val limitIncreaseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Add, "Зголеми")
        }
        /**
         * Same content as limitDecreaseIcon, but a separate field, so callers can refer to either
         * one independently.
         */
        internal val stepperDecreaseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Remove, "Намали")
        }
        internal val stepperIncreaseIcon: @Composable () -> Unit = @Composable {
            Icon(Icons.Default.Add, "Зголеми")
        }
    }
}
