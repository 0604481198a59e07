/*
 * Draws one clickable sample-URL card for a lazy list, picking the sample by index; a click hands
 * the context and both shared text states to that sample.
 */
package com.telvovia.castreceiver.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovia.castreceiver.ui.theme.ucRaised

internal class SampleItem(
    private val items: List<QuickSampleUrl>,
    private val context: Context,
    private val customUrl: MutableState<String>,
    private val customTitle: MutableState<String>,
) {

    /**
     * Callable as instance(index) only within a LazyItemScope; index must lie in 0 until
     * items.size.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val url = items[index]
        val shape = RoundedCornerShape(12.dp)
        val border = BorderStroke(1.dp, url.color.copy(alpha = 0.4f))
        // Keyed on url and context, the same click lambda survives recompositions until either
        // changes, so clickable gets a stable handler.
        val onClick = remember(url, context) {
            { url.HandleSampleClick(context, customUrl, customTitle) }
        }
        Surface(
            modifier = Modifier
                .width(190.dp)
                .clickable(onClick = onClick),
            shape = shape,
            color = ucRaised,
            border = border,
        ) {
            SampleUrlLabel(url)
        }
    }
}
