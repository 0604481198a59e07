package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucTextMuted

/** Small muted close glyph. */
val CloseIconContent: @Composable () -> Unit = {
    val desc = stringResource(R.string.send_close)
    Icon(Icons.Default.Close, desc, Modifier.size(16.dp), tint = ucTextMuted)
}
