/*
 * Supplies a 14 dp copy icon tinted ucSky for the copy-link action.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucSky

/**
 * With no text beside it, the icon carries the localized content description so accessibility
 * services can announce the action.
 */
val CopyLinkIconContent: @Composable () -> Unit = {
    val contentDescription = stringResource(R.string.send_cd_copy_link)
    Icon(Icons.Default.ContentCopy, contentDescription = contentDescription, tint = ucSky, modifier = Modifier.size(14.dp))
}
