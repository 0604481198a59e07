/*
 * Supplies the row content for the send-via-IP action: a 16 dp plus icon, a 4 dp gap, then the
 * bold localized label, both drawn in ucIris.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucIris

/**
 * Being a RowScope lambda, it can be passed straight to a row-scoped slot such as a button's
 * content; the icon stays unlabeled because the text names the action.
 */
val AddViaIpButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp), tint = ucIris)
    Spacer(Modifier.width(4.dp))
    Text(
        stringResource(R.string.send_via_ip),
        color = ucIris,
        fontWeight = FontWeight.Bold,
    )
}
