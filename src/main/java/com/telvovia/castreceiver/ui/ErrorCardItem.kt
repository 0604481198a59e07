/*
 * Draws an error banner as a lazy list item: a rounded card tinted with the error colour, an error
 * icon, the current message and a button that calls disconnect on the sender manager. The invoke
 * operator is an extension on LazyItemScope, so it can only be called with such a scope as
 * receiver, as inside a LazyColumn item block. Reading errorMessage.value during composition
 * subscribes the item, so a new message recomposes the card without the caller passing it again.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.core.sender.MediaSenderManager
import com.telvovia.castreceiver.ui.theme.ucError

internal class ErrorCardItem(
    private val senderManager: MediaSenderManager,
    private val errorMessage: State<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val shape = RoundedCornerShape(16.dp)
        // The one error colour is used at three strengths: 15% alpha for the fill, 50% for the
        // border and full for the icon and text.
        val colors = CardDefaults.cardColors(containerColor = ucError.copy(alpha = 0.15f))
        val stroke = BorderStroke(1.dp, ucError.copy(alpha = 0.5f))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            colors = colors,
            border = stroke,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description marks the icon as decorative, leaving the message
                // text as what accessibility services read.
                Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = ucError,
                )
                Spacer(Modifier.width(10.dp))
                // A null message renders as blank text and does not hide the card, so whatever
                // shows this item decides when it appears.
                // weight(1f) gives the text all width left after the icon and button, so long
                // messages wrap and the button stays at the end.
                Text(
                    text = errorMessage.value ?: "",
                    modifier = Modifier.weight(1f),
                    color = ucError,
                    fontSize = 13.sp,
                )
                // Dismissing the error drops the current sender connection
                val disconnect = remember(senderManager) { { senderManager.disconnect() } }
                // Because the click lambda is remembered with senderManager as key, recompositions
                // hand IconButton the same instance, and a new one is built only if the manager
                // object changes.
                IconButton(onClick = disconnect) {
                    DisconnectIcon()
                }
            }
        }
    }
}
