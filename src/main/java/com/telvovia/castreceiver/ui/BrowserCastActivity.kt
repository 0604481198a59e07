package com.telvovia.castreceiver.ui

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.core.utils.NetworkUtils
import com.telvovia.castreceiver.ui.components.UcScreenTitle
import com.telvovia.castreceiver.ui.theme.CastReceiverTheme
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucNight

/** Tells how a browser on another device reaches this receiver: the presentation portal's address. */
class BrowserCastActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val portal = "http://${NetworkUtils.getLocalIpAddress(this)}:8008/present"
        setContent {
            CastReceiverTheme {
                Column(Modifier.fillMaxSize().background(ucNight).padding(24.dp)) {
                    UcScreenTitle(stringResource(R.string.main_browser_cast), stringResource(R.string.main_browser_cast_desc))
                    Spacer(Modifier.height(24.dp))
                    Text(portal, color = ucAmber, fontSize = 22.sp, style = ucHeading)
                }
            }
        }
    }
}
