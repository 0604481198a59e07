/*
 * Provides the row content for the cast action: a 16 dp play icon, a 4 dp gap and a 12 sp
 * localized label.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R

/**
 * With no tint or color given, icon and text take the content color of the row-scoped container
 * that hosts them.
 */
val CastButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.send_cast), fontSize = 12.sp)
}
