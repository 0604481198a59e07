/*
 * Fills the screen with the premium sheet. PremiumSheet collects six Premium flows and passes them
 * to PremiumSheetContent. On first composition it calls Premium.refresh once, ignoring failures.
 * Closing always calls Premium.limitShown before the caller's onDismiss. The other composables
 * draw one part each: ActivePremium shows an active plan, AccountStep shows the linked account or
 * starts pairing through accountPairingStep, PlanCard draws one offer, and WebPayment shows the
 * website route with a recheck through pollWebPayment. findActivity and openUrl are context
 * helpers.
 */
package com.telvovia.castreceiver.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.Pairing
import com.telvovia.castreceiver.premium.Premium
import com.telvovia.castreceiver.ui.components.UcStepTitle
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucError
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucNight
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import com.telvovia.castreceiver.ui.theme.ucTextSoft
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/** The premium sheet over the whole screen, with what Premium knows now; opening it asks the server and the store again. */
@Composable
fun PremiumSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val state by Premium.state.collectAsState()
    val account by Premium.account.collectAsState()
    val busy by Premium.busy.collectAsState()
    val playAvailable by Premium.playAvailable.collectAsState()
    val offers by Premium.offers.collectAsState()
    val limitReached by Premium.limitReached.collectAsState()
    // The leanback system feature marks a TV. There, links and pairing details are shown as text
    // rather than opened.
    val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    // Unit as key runs this once while the sheet is composed. A failed refresh is swallowed, and
    // the sheet keeps the last known values.
    LaunchedEffect(Unit) { runCatching { Premium.refresh() } }
    Surface(Modifier.fillMaxSize(), color = ucNight) {
        // Every close, by any button inside, calls Premium.limitShown first, whether or not the
        // limit was reached.
        PremiumSheetContent({ Premium.limitShown(); onDismiss() }, limitReached, isTv, context, state, account, busy, playAvailable, offers)
    }
}

@Composable
internal fun ActivePremium(plan: String?, expiresAt: Long?, email: String?, onDismiss: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.premium_active_title), color = ucAmber, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        plan?.let { Text(it, color = ucText) }
        expiresAt?.let { Text(stringResource(R.string.premium_active_until, DateFormat.getDateInstance().format(Date(it))), color = ucTextSoft) }
        email?.let { Text(stringResource(R.string.premium_signed_in_as, it), color = ucTextMuted) }
        TextButton(onClick = onDismiss) { Text(stringResource(R.string.premium_close)) }
    }
}

@Composable
internal fun StepHeader(step: Int, title: String, isComplete: Boolean) {
    // isComplete is passed to UcStepTitle as its active flag.
    UcStepTitle(step = step, title = title, active = isComplete)
}

/** Step 1: the linked account, or a pairing with the account server (on a TV its code and address are shown). */
@Composable
internal fun AccountStep(isTv: Boolean) {
    val context = LocalContext.current
    val account by Premium.account.collectAsState()
    // Both values live only while this step stays composed. Leaving it drops the pairing and the
    // message.
    val pairing = remember { mutableStateOf<Pairing?>(null) }
    val message = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A local copy of the delegated property lets the null check smart-cast.
        val linked = account
        if (linked != null) {
            // The uid stands in when the account has no email.
            Text(stringResource(R.string.premium_signed_in_as, linked.email ?: linked.uid), color = ucText)
            TextButton(onClick = { Premium.accounts.signOut() }) { Text(stringResource(R.string.premium_sign_out)) }
            // Returning from the Column lambda skips the pairing UI while an account is linked.
            return@Column
        }
        Text(stringResource(R.string.premium_step_account_body), color = ucTextSoft, fontSize = 14.sp)
        // The pairing code and address are drawn only on a TV; on a phone the pairing is kept but
        // not shown.
        pairing.value?.takeIf { isTv }?.let { Text(stringResource(R.string.premium_pair_tv, it.url, it.code), color = ucText) }
        // Each click clears the old error first. The launched work runs in the composition's scope
        // and is cancelled if this step leaves composition.
        Button(
            onClick = { message.value = null; scope.launch { accountPairingStep(isTv, context, pairing, message) } },
            colors = ButtonDefaults.buttonColors(containerColor = ucAmber, contentColor = ucInk),
        ) { Text(stringResource(if (isTv) R.string.premium_sign_in else R.string.premium_pair_phone)) }
        // message holds a string resource id, not text.
        message.value?.let { Text(stringResource(it), color = ucError, fontSize = 13.sp) }
    }
}

@Composable
internal fun PlanCard(label: String, price: String, highlightText: String?, enabled: Boolean, onClick: () -> Unit) {
    // A highlight text also turns the border amber. A disabled card ignores clicks and mutes its
    // label.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = ucRaised,
        border = BorderStroke(1.dp, if (highlightText != null) ucAmber else ucLine),
    ) {
        Column(Modifier.padding(16.dp)) {
            highlightText?.let { Text(it, color = ucAmber, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            Text(label, color = if (enabled) ucText else ucTextMuted, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(price, color = ucTextSoft)
        }
    }
}

/** Without store purchases: pay on the website, then check again. */
@Composable
internal fun WebPayment(isTv: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.premium_no_play_title), color = ucText, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.premium_web_body), color = ucTextSoft, fontSize = 14.sp)
        // On a TV the address is only displayed; elsewhere the button opens it.
        if (isTv) Text(Premium.webPaymentUrl, color = ucText)
        else Button(onClick = { openUrl(context, Premium.webPaymentUrl) }) { Text(stringResource(R.string.premium_open_site)) }
        // Failures of pollWebPayment are swallowed, and each click starts another coroutine.
        OutlinedButton(onClick = { scope.launch { runCatching { pollWebPayment() } } }) { Text(stringResource(R.string.premium_check_again)) }
    }
}

/**
 * Follows the chain of ContextWrapper base contexts until it reaches an Activity. It gives null if
 * the chain ends at a plain Context.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

internal fun openUrl(context: Context, url: String) {
    // NEW_TASK allows starting from a context that is not an activity. If nothing can open the
    // link, the error is swallowed and nothing happens.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
