/*
 * Holds fixed composable lambdas that draw unchanging parts of a ledger screen: a header row with
 * a badge, title, subtitle and trailing arrow, a back-arrow icon, two short text labels, and minus
 * and plus icons. Each value is built once, when this file's class is first used, and fits any slot that
 * takes a no-argument composable, so the same instance is reused on every recomposition. None of
 * them reads state, and all text and colors are constant.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.NaturalHead
import com.example.ui.theme.NaturalSage
import com.example.ui.theme.NaturalSub

// Header card of the attention contract entry
internal val ContractLaunchCardContent: @Composable () -> Unit = {
  Row(
    modifier = Modifier.padding(16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Clip comes before background so the sage fill follows the 13dp rounded corners; in the
    // other order the fill would be painted square.
    Box(
      modifier = Modifier
        .size(42.dp)
        .clip(shape = RoundedCornerShape(13.dp))
        .background(NaturalSage),
      contentAlignment = Alignment.Center
    ) {
      // A null content description marks this icon as decorative, so accessibility services skip
      // it and the title text names the row.
      Icon(imageVector = Icons.Default.FactCheck, contentDescription = null, modifier = Modifier.size(21.dp), tint = Color.White)
    }
    Spacer(modifier = Modifier.width(12.dp))
    // weight(1f) gives this column all the width left after the 42dp badge, the 12dp spacer and
    // the arrow, which keeps the arrow at the row's end and makes long subtitles wrap.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(text = "ATTENTION CONTRACT", color = NaturalHead, fontSize = 13.sp, fontWeight = FontWeight.Bold)
      Text(text = "Постави време, категории, реклами и приватност", color = NaturalSub, fontSize = 10.sp)
    }
    Icon(imageVector = Icons.Default.ArrowForward, contentDescription = "Отвори договор", tint = NaturalSage)
  }
}

internal val BackIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Назад", tint = NaturalHead)
}

internal val DailySegmentLabel: @Composable () -> Unit = {
  Text(text = "Денес")
}

internal val WeeklySegmentLabel: @Composable () -> Unit = {
  Text(text = "7 дена")
}

/**
 * Unlike the badge icon, these icons carry descriptions for accessibility services, since the
 * lambda draws no text beside them.
 */
internal val DecreaseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Remove, contentDescription = "Намали")
}

internal val IncreaseIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Add, contentDescription = "Зголеми")
}
