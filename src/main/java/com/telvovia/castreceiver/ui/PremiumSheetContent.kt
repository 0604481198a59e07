/*
 * Renders the Premium overlay as a top-centred, width-capped scrolling column. A header row with a
 * close button that calls onDismiss sits above either the active-subscription view or a two-step
 * purchase flow. All state comes from the caller and is only read here; the one side effect is
 * starting a purchase through Premium.purchase when an enabled plan card is tapped. The plan step
 * picks one of four branches in order: a busy spinner, Play offer cards, a spinner while Play
 * availability is unknown, or web payment. limitReached only swaps the hero title and body
 * strings.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.LinkedAccount
import com.telvovia.castreceiver.premium.Plan
import com.telvovia.castreceiver.premium.PlayOffer
import com.telvovia.castreceiver.premium.Premium
import com.telvovia.castreceiver.premium.PremiumState
import com.telvovia.castreceiver.ui.components.UcAppIcon
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import com.telvovia.castreceiver.ui.theme.ucTextSoft

/**
 * El "theater" de Premium: overlay centrado con encabezado, paso de cuenta y
 * paso de elección de plan.
 */
@Composable
internal fun PremiumSheetContent(
    onDismiss: () -> Unit,
    limitReached: Boolean,
    isTv: Boolean,
    context: Context,
    state: PremiumState,
    account: LinkedAccount?,
    busy: Boolean,
    playAvailable: Boolean?,
  offers: List<PlayOffer>,
) {
    // The scroll state is remembered, so the scroll position survives recomposition while the
    // sheet stays in composition.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      // The max width of 560dp is applied before fillMaxWidth, so narrow screens get the full
      // width and wide screens a centred 560dp column.
      Column(
        modifier = Modifier
          .widthIn(max = 560.dp)
          .fillMaxWidth()
          .verticalScroll(scroll)
          .padding(horizontal = 20.dp, vertical = 16.dp)
      ) {
        // Encabezado del theater
        Row(verticalAlignment = Alignment.CenterVertically) {
          UcAppIcon(size = 40.dp)
          Spacer(Modifier.size(12.dp))
          Text(
            text = stringResource(R.string.premium_title),
            modifier = Modifier.weight(1f),
            style = ucHeading,
            fontSize = 18.sp,
            color = ucText
          )
          IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, contentDescription = null, tint = ucTextSoft) }
        }

        Spacer(Modifier.height(24.dp))

        // The active check runs before any purchase UI, so a subscriber never sees plan cards even
        // when offers are loaded.
        if (state.isActiveNow()) {
          // Suscripción activa.
          ActivePremium(state.plan, state.expiresAt, account?.email, onDismiss)
          // return@Column leaves only the Column's content lambda. The header stays on screen,
          // while the hero, both steps and the cancellation notice are skipped.
          return@Column
        }

        // Hero conversacional
        Text(
          text = stringResource(if (limitReached) R.string.premium_limit_title else R.string.premium_pitch_title),
          style = ucHeading,
          fontSize = 32.sp,
          color = ucText
        )
        Spacer(Modifier.height(10.dp))
        Text(
          text = stringResource(if (limitReached) R.string.premium_limit_body else R.string.premium_pitch_body),
          fontSize = 16.sp,
          color = ucTextSoft
        )

        Spacer(Modifier.height(28.dp))

        // Paso 1 — la cuenta es obligatoria para comprar.
        StepHeader(1, stringResource(R.string.premium_step_account), isComplete = account != null)
        Spacer(Modifier.height(12.dp))
        // Step 1 is drawn whether or not an account is linked; its header's check mark comes from
        // account being non-null.
        AccountStep(isTv = isTv)

        Spacer(Modifier.height(28.dp))

        // Paso 2 — elegir plan. Solo disponible con cuenta vinculada.
        StepHeader(2, stringResource(R.string.premium_step_plan), isComplete = false)
        Spacer(Modifier.height(12.dp))
        // Busy takes priority over Play availability, so offers are hidden while an operation is
        // in progress even if they are already loaded.
        if (busy) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = ucAmber)
            Spacer(Modifier.size(12.dp))
            Text(stringResource(R.string.premium_busy), color = ucTextSoft)
          }
        } else if (playAvailable == true && offers.isNotEmpty()) {
          // findActivity can yield null. In that case every card is disabled, and the click lambda
          // checks again so a stray click cannot reach purchase without an activity. remember
          // keyed on activity and offer keeps each card's lambda stable across recompositions.
          val activity = context.findActivity()
          // Yearly first.
          offers.sortedWith(PLAY_OFFER_YEARLY_FIRST_COMPARATOR).forEach { offer ->
            val label = stringResource(if (offer.plan == Plan.YEARLY) R.string.premium_plan_yearly else R.string.premium_plan_monthly)
            // The localized price text formats offer.price into the per-year or per-month string,
            // so the amount shown is whatever text the offer carries.
            val price = stringResource(if (offer.plan == Plan.YEARLY) R.string.premium_per_year else R.string.premium_per_month, offer.price)
            // Only the yearly card gets a highlight; monthly passes null, so no saving badge is
            // drawn.
            val saving = if (offer.plan == Plan.YEARLY) stringResource(R.string.premium_yearly_saving) else null
            // Sin cuenta no se compra: las tarjetas quedan deshabilitadas y se
            // muestra una leyenda que invita a completar el paso 1.
            PlanCard(
              label = label,
              price = price,
              highlightText = saving,
              enabled = account != null && activity != null,
              onClick = remember(activity, offer) { { if (activity != null) Premium.purchase(activity, offer) } }
            )
            Spacer(Modifier.height(10.dp))
          }
          // This hint appears exactly when the cards are disabled for lack of an account, pointing
          // back to step 1.
          if (account == null) {
            Text(stringResource(R.string.premium_sign_in_first), fontSize = 13.sp, color = ucTextMuted)
          }
        } else if (playAvailable == null) {
          // This branch is reached only when not busy and availability is still null. A true
          // availability with an empty offer list does not stop here; it falls through to web
          // payment.
          CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = ucAmber)
        } else {
          // Sin Google Play → web de pago.
          WebPayment(isTv)
        }

        // The cancellation notice is shown for every non-active state, whichever plan branch was
        // rendered above.
        Spacer(Modifier.height(24.dp))

        // Aviso de cancelación.
        Text(stringResource(R.string.premium_cancel_anytime), fontSize = 13.sp, color = ucTextMuted)
        Spacer(Modifier.height(16.dp))
      }
    }
}
