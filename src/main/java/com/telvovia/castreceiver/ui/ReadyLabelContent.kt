package com.telvovia.castreceiver.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.theme.ucAmber

/** Small bold amber label showing the `send_ready` string. */
val ReadyLabelContent: @Composable () -> Unit = {
    val readyText = stringResource(R.string.send_ready)
    Text(
        text = readyText,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = ucAmber,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
