/*
 * Provides the step title's trailing action: a text button that sets showManualDeviceDialog to
 * true. This class never sets the flag back to false.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R

internal class SenderDashboardTabStepTitleContent(
    private val showManualDeviceDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Only the flag is written here; the button's label comes from AddViaIpButtonContent.
        TextButton(onClick = { showManualDeviceDialog.value = true }, content = AddViaIpButtonContent)
    }
}
