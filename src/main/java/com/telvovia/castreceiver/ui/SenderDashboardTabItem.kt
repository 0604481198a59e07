/*
 * Builds one lazy-list entry for the send tab: an optional bordered card for the current shared
 * item, then a header row with title, subtitle and a round rescan button. Every input arrives as a
 * State object, so this entry recomposes when any of them changes. The card and the rescan icon
 * are small classes built and invoked inline on each composition. A tap on the button asks the
 * sender manager's discovery manager to start scanning.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.sender.DiscoveredDevice
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.core.share.SharedPayloadItem
import com.telvovia.castreceiver.ui.components.UcScreenTitle
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucIris
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucSurface

/** Pestaña Enviar:
 *  - Si hay contenido compartido, se muestra una tarjeta con él.
 *  - Debajo, la cabecera con el título y el botón de re-escaneo. */
internal class SenderDashboardTabItem(
    private val sharedItem: State<SharedPayloadItem?>,
    private val context: Context,
    private val senderManager: MediaSenderManager,
    private val selectedDevice: MutableState<DiscoveredDevice?>,
    private val activeDevice: State<DiscoveredDevice?>,
    private val discoveredDevices: State<List<DiscoveredDevice>>,
    private val isScanning: State<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 6dp top gap is drawn whether or not there is a shared item.
        Spacer(Modifier.height(6.dp))

        // Reading sharedItem.value here ties recomposition to it. When it is null, both the card
        // and its trailing 14dp spacer are skipped, so the header moves up.
        sharedItem.value?.let { item ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = ucRaised),
                // Borde de la tarjeta según modo: 1.5dp en ámbar para
                // presentaciones, iris para el resto.
                border = BorderStroke(
                    1.5.dp,
                    if (item.isPresentation) ucAmber else ucIris
                )
            ) {
                // The trailing () calls invoke() on a fresh instance. A new SenderDashboardTabCard
                // is built on each recomposition and keeps no state of its own.
                SenderDashboardTabCard(item, context, senderManager, selectedDevice, activeDevice, discoveredDevices)()
            }

            Spacer(Modifier.height(14.dp))
        }

        // Cabecera con ícono de re-escaneo
        val infiniteTransition = rememberInfiniteTransition(label = "spin")
        // The transition runs as long as this item is composed, even while no scan is running.
        // tween(1000) with LinearEasing and Restart gives a steady turn from 0 to 360 degrees each
        // second, for example 90 degrees at 250 ms, and then it jumps back to 0 instead of
        // reversing.
        val rotation = infiniteTransition.animateFloat(
            initialValue = 0f, targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
            label = "spinRot"
        )

        // weight(1f) lets the title take all the width left beside the fixed 44dp button.
        Row(verticalAlignment = Alignment.CenterVertically) {
            UcScreenTitle(
                title = stringResource(R.string.send_title),
                subtitle = stringResource(R.string.send_subtitle),
                modifier = Modifier.weight(1f)
            )
            // Each tap calls startScanning() again, even while a scan is already under way.
            IconButton(
                onClick = { senderManager.discoveryManager.startScanning() },
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(ucSurface)
            ) {
                // rotation is passed as the State object, not its value, so the angle is read
                // inside the icon.
                SenderDashboardTabRescanIcon(isScanning, rotation)()
            }
        }
    }
}
