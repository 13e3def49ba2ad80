/*
 * Holds fixed, parameter-free Compose fragments for a demo screen of an attention marketplace. The
 * fragments are a header card, a disclaimer row, an attention-contract summary card, and small
 * icon-and-label contents for badges and actions. Each one is stored once as a top-level
 * composable lambda val, so callers pass the same instance as a content slot instead of
 * building a new lambda on every composition. Only the header fragment uses another fragment: it
 * places the small demo badge inside its Surface. The rest are independent and read only literals
 * and theme colours.
 */
/*
 * The suppression only silences IDE spell checks on the Macedonian strings and the lambda names;
 * it has no effect at runtime.
 */
@file:Suppress("SpellCheckingInspection")

package com.example

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import com.example.ui.theme.NaturalSub

/* ------------------------------------------------------------------ */
/* Demo screen                                                        */
/* ------------------------------------------------------------------ */
/**
 * The padding sits on the Text itself, so the pill drawn around it by the header takes its
 * size from these 11dp and 6dp insets.
 */
internal val DemoBadgeLabel: @Composable () -> Unit = {
    Text(
        text = "DEMO · НЕ СЕ ВИСТИНСКИ ПАРИ",
        modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The badge lambda is read when this lambda runs, not when the file is initialised, so the
 * declaration order of the two vals does not matter.
 */
internal val MarketplaceHeaderContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            shape = RoundedCornerShape(50),
            color = NaturalSage,
            content = DemoBadgeLabel
        )
        Spacer(modifier = Modifier.height(15.dp))
        // The explicit newline keeps the slogan on two lines, and a 29sp line height over 23sp
        // text spaces them apart.
        Text(
            text = "Мој уред. Мои податоци.\nМое внимание. Мои услови.",
            color = Color.White,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 29.sp
        )
        Spacer(modifier = Modifier.height(9.dp))
        Text(
            text = "Ова е локална симулација на идниот ICE SAFE Attention Marketplace. Нема контакт со Meta, TikTok или платежен систем.",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 11.sp,
            lineHeight = 17.sp
        )
    }
}

/**
 * Top alignment keeps the icon level with the first line when the long disclaimer wraps to
 * several lines.
 */
internal val MarketplaceDisclaimerContent: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // read only the text beside it.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = NaturalSage
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = "Demo-износите служат само за проверка на логиката. Вистинска заработка ќе постои само со верификуван огласувач, уплатен буџет и платежен договор.",
            color = NaturalGreenAccent,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * The RowScope receiver means this label can only be passed to a slot that supplies a
 * RowScope.
 */
internal val ResetLedgerLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Ресетирај го demo Ledger",
        color = NaturalSage
    )
}

internal val MarketplaceBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ArrowBack,
        contentDescription = "Назад",
        tint = NaturalHead
    )
}

/**
 * Every amount in this card is a fixed string, not a computed value, so changing the hourly
 * rate means editing all three figures by hand.
 */
internal val MarketplaceContractCardContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.FactCheck,
                contentDescription = null,
                tint = NaturalSage
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "ATTENTION CONTRACT",
                modifier = Modifier.weight(1f),
                color = NaturalHead,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            Icon(
                imageVector = Icons.Default.ArrowForward,
                contentDescription = "Отвори",
                tint = NaturalSage
            )
        }
        Spacer(modifier = Modifier.height(11.dp))
        Text(
            text = "Мојот час: €15.00",
            color = NaturalHead,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
        // The minimum comes from the hourly rate: an hour holds 3600 / 15 = 240 intervals, and
        // 15.00 / 240 = 0.0625.
        Text(
            text = "Минимална вредност: €0.0625 / 15 секунди",
            color = NaturalSage,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
        // The demo platform price is above the 0.0625 minimum; over an hour it comes to 0.1000
        // × 240 = 24.00.
        Text(
            text = "Demo цена за платформата: €0.1000 / 15 секунди",
            color = NaturalSub,
            fontSize = 10.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Плаќањето за внимание не дава дозвола за локација или лични податоци.",
            color = NaturalSub,
            fontSize = 10.sp,
            lineHeight = 14.sp
        )
    }
}

/**
 * Neither the icon nor the text sets a colour, so both take the content colour supplied by the
 * enclosing component.
 */
internal val WatchInIceSafeLabel: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.PlayCircle,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text(
        text = "Гледај во ICE SAFE · demo",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The padding is applied before size, so the icon draws at 21dp but takes 41dp of space in
 * total.
 */
internal val WalletIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AccountBalanceWallet,
        contentDescription = null,
        modifier = Modifier.padding(10.dp).size(21.dp),
        tint = Color.White
    )
}

/**
 * A smaller variant of the header badge, at 9sp with tighter padding, for compact places.
 */
internal val SmallDemoBadgeLabel: @Composable () -> Unit = {
    Text(
        text = "DEMO",
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Same icon, spacer and 11sp text layout as the next fragment, so the two resend actions line
 * up when shown together.
 */
internal val ResendToUserLabel: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Person,
        contentDescription = null,
        modifier = Modifier.size(17.dp)
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text(
        text = "Испрати / Resend до корисник",
        fontSize = 11.sp
    )
}

/**
 * Differs from the previous fragment only in its icon and label, which name the ICE SAFE copy
 * instead of the user.
 */
internal val ResendIceSafeCopyLabel: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Business,
        contentDescription = null,
        modifier = Modifier.size(17.dp)
    )
    Spacer(modifier = Modifier.width(7.dp))
    Text(
        text = "Испрати / Resend ICE SAFE копија",
        fontSize = 11.sp
    )
}
