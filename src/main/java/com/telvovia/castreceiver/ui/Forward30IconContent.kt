/*
 * Supplies the forward-30 icon tinted ucText, with a localized description.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward30
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucText

/**
 * No size modifier is set, so the icon keeps Icon's default size.
 */
val Forward30IconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Forward30, stringResource(R.string.send_cd_fwd30), tint = ucText)
}
