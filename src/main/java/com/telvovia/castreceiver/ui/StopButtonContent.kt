/*
 * Provides the row content for the stop action: a 16 dp stop icon, a 6 dp gap and a 12 sp
 * localized label.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R

/**
 * Untinted, so it follows the hosting container's content color; its gap is 6 dp, against 4 dp in
 * the cast content.
 */
val StopButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.send_stop), fontSize = 12.sp)
}
