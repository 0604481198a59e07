/*
 * Shows which Google services provider was detected and, when one can be read, when the TLS
 * certificate expires. The MicroGStatus passed in decides the icon, its tint and the bold label,
 * and its recommendation text is shown below them. The certificate expiry is read from
 * TlsCertificateHelper and formatted inside remember. It is therefore computed only once while
 * this composable stays in composition, and a renewed certificate is not shown until the
 * composable is composed afresh.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.gms.GmsProvider
import com.telvovia.castreceiver.core.gms.MicroGStatus
import com.telvovia.castreceiver.core.tls.TlsCertificateHelper
import com.telvovia.castreceiver.ui.theme.ucMint
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted

import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SettingsTabMicroGStatus(
    microGStatus: MicroGStatus
) {
    Column(modifier = Modifier.padding(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon and its tint both depend only on isMicroG: a sky-coloured check when it is
            // true, otherwise a muted info icon.
            Icon(
                if (microGStatus.isMicroG) Icons.Default.CheckCircle else Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (microGStatus.isMicroG) ucSky else ucTextMuted,
            )
            Text(
                text = when {
                    // The branches are checked in order, so isMicroG wins whatever the provider
                    // is. A null versionName is passed to the string as an empty string. For
                    // example, isMicroG false with provider OFFICIAL_GOOGLE gives
                    // main_gms_present, and any other provider gives main_gms_free.
                    microGStatus.isMicroG -> stringResource(R.string.main_microg_version, microGStatus.versionName ?: "")
                    microGStatus.provider == GmsProvider.OFFICIAL_GOOGLE -> stringResource(R.string.main_gms_present)
                    else -> stringResource(R.string.main_gms_free)
                },
                color = if (microGStatus.isMicroG) ucSky else ucText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = microGStatus.recommendation,
            color = ucTextMuted,
            fontSize = 10.sp,
            lineHeight = 13.sp,
        )
        // TLS certificate expiry, formatted once and remembered; null when unavailable.
        val tlsExpiryFormatted = remember {
            // Any exception while reading or formatting the expiry becomes null, which hides the
            // TLS line instead of failing composition.
            try {
                TlsCertificateHelper.getCertificateExpiry()?.let {
                    // The pattern gives a two-digit day, a two-digit month and a four-digit year
                    // joined by hyphens. The formatter is built inside remember, so it is created
                    // only on the first composition.
                    SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(it)
                }
            } catch (e: Exception) { null }
        }
        // The spacer and the text are both skipped when the expiry is null, so no empty gap is
        // left below the recommendation.
        if (tlsExpiryFormatted != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.main_tls_identity, tlsExpiryFormatted),
                color = ucMint,
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 13.sp,
            )
        }
    }
}
