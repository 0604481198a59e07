/*
 * Turns a DrmHelper.DrmStatus into a titled list of label and value rows. Support flags pick
 * between two string resources, and securityLevel is both shown as text and compared. The last row
 * ignores the status and always shows fixed resource text.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import com.telvovia.castreceiver.ui.theme.ucTextSoft
import com.telvovia.castreceiver.ui.theme.ucText
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.foundation.layout.Spacer

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.drm.DrmHelper
import com.telvovia.castreceiver.ui.theme.ucAmber

@Composable
fun DrmCardContent(drmStatus: DrmHelper.DrmStatus) {
    Column(Modifier.padding(16.dp)) {
        Text(
            stringResource(R.string.main_drm_status_title),
            color = ucAmber,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))
        // The security level is passed as a format argument, so the shown text carries whatever
        // string the status reports, for example "L3".
        InfoRow("Widevine Modular",
            if (drmStatus.isWidevineSupported) 
                stringResource(R.string.main_supported_level, drmStatus.securityLevel)
            else 
                stringResource(R.string.main_not_available)
        )
        InfoRow(
            stringResource(R.string.main_hw_security),
            if (drmStatus.securityLevel == "L1") stringResource(R.string.main_l1) else stringResource(R.string.main_l3)
        )
        InfoRow("ClearKey DRM",
            if (drmStatus.isClearKeySupported) 
                stringResource(R.string.main_supported)
            else 
                stringResource(R.string.main_no)
        )
        InfoRow(stringResource(R.string.main_netflix_dial), stringResource(R.string.main_netflix_dial_value))
    }
}

/** A label with its value at the row's end. */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight on the label gives it only the width the value leaves over, so a long label wraps
        // while the value keeps its full width.
        Text(label, color = ucTextSoft, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = ucText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
