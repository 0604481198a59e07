/*
 * Shows a small muted caption counting saved recordings, as a composable function object that
 * reads a State holding the list.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.recorder.RecordedStreamItem
import com.telvovia.castreceiver.ui.theme.ucTextMuted

internal class RecordingCountLabel(
    private val savedRecordings: State<List<RecordedStreamItem>>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading value here ties this label to the State, so it recomposes when the list changes.
        val count = savedRecordings.value.size
        // count goes in twice: once to pick the plural form, once as the format argument.
        Text(
            text = pluralStringResource(
                R.plurals.send_rec_count,
                count,
                count
            ),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = ucTextMuted,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
