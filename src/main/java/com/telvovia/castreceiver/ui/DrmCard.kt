/*
 * Wraps the DRM status summary in the same rounded, outlined, full-width card as the other
 * settings cards, handing drmStatus straight to DrmCardContent without reading it.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvovia.castreceiver.core.drm.DrmHelper
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucSurface

@Composable
fun LazyItemScope.DrmCard(drmStatus: DrmHelper.DrmStatus) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = ucSurface),
        border = BorderStroke(1.dp, ucLine)
    ) {
        DrmCardContent(drmStatus)
    }
}
