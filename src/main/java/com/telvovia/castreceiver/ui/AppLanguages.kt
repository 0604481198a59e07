/*
 * Offers settings rows for choosing the app language through AppCompat per-app locales and for
 * showing premium status, plus a chip with the free send minutes left. The language row reads the
 * current pick, shows its name or the system label, and opens a dialog listing a system-default
 * entry followed by APP_LANGUAGES. Picking an entry closes the dialog and then calls
 * setAppLanguage, where a null tag clears the override. The premium row and the chip observe
 * Premium's flows, and the premium row opens its sheet through LocalOpenPremium, which does
 * nothing unless an ancestor provides it. Both settings rows share the SettingsRow layout.
 */
package com.telvovia.castreceiver.ui

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.premium.Premium
import com.telvovia.castreceiver.premium.SessionKind
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.draw.clip
import com.telvovia.castreceiver.ui.theme.ucOrange
import com.telvovia.castreceiver.ui.theme.ucRaised
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextMuted
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Per-app language picker. Selection uses AppCompat's per-app locale API.
 *
 * System default = empty locale list (= follow the device language).
 */
val APP_LANGUAGES: List<Pair<String, String>> = listOf(
    "nl" to "Nederlands",
    "en" to "English",
    "de" to "Deutsch",
    "fr" to "Français",
    "es" to "Español",
    "pt" to "Português",
    "it" to "Italiano",
    "pl" to "Polski",
    "da" to "Dansk",
    "sv" to "Svenska",
)

/** Current per-app pick, or null when following the system default. */
fun currentAppLanguage(): String? =
    AppCompatDelegate.getApplicationLocales().takeUnless { it.isEmpty }?.get(0)?.language

/** Sets (or clears with null) the per-app locale. */
fun setAppLanguage(tag: String?) {
    // An empty list removes the app-level override; otherwise the tag is parsed as a language tag,
    // so "de" becomes a single German locale.
    AppCompatDelegate.setApplicationLocales(
        if (tag == null) LocaleListCompat.getEmptyLocaleList()
        else LocaleListCompat.forLanguageTags(tag)
    )
}

@Composable
fun LanguageSettingsRow() {
    var show by remember { mutableStateOf(false) }
    // This is a plain call, not Compose state, so a locale change does not by itself trigger
    // recomposition; the value is read again only when this composable recomposes.
    val current = currentAppLanguage()
    // The subtitle is found by matching the language code, so "fr" shows "Français"; null or a
    // code not in APP_LANGUAGES, such as "ja", falls back to the system-default label.
    SettingsRow(
        title = stringResource(R.string.main_language),
        subtitle = APP_LANGUAGES.firstOrNull { it.first == current }?.second
            ?: stringResource(R.string.main_language_system),
        icon = Icons.Filled.Language,
        onClick = { show = true },
    )
    // The dialog only closes through the onDismiss callback, which resets show.
    if (show) LanguagePickerDialog(current, onDismiss = { show = false })
}

/**
 * current is a bare language code (or null), compared directly against the option tags.
 */
@Composable
private fun LanguagePickerDialog(current: String?, onDismiss: () -> Unit) {
    // null tag = follow the system default; the rest pick an AppCompat locale by tag.
    val options: List<Pair<String?, String>> =
        listOf<Pair<String?, String>>(null to stringResource(R.string.main_language_system)) + APP_LANGUAGES
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.premium_close)) } },
        title = { Text(stringResource(R.string.main_language)) },
        text = {
            LazyColumn {
                // The list has eleven rows: the null system entry first, then the ten languages;
                // with current == null only the first row is marked.
                items(options) { (tag, label) ->
                    val selected = current == tag   // current == null ↔ system default selected
                    // The dialog is dismissed before the locale is applied, so the close happens
                    // first even if the locale change rebuilds the UI.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onDismiss(); setAppLanguage(tag) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick makes the radio button display-only, so taps are handled
                        // by the row's clickable instead.
                        RadioButton(selected = selected, onClick = null)
                        Text(
                            label,
                            color = if (selected) ucOrange else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
            }
        },
        containerColor = ucRaised,
    )
}

@Composable
fun PremiumSettingsRow() {
    // collectAsState recomposes this row whenever Premium.state emits a new value.
    val state by Premium.state.collectAsState()
    // If no provider sets LocalOpenPremium, its default empty lambda makes the tap do nothing.
    SettingsRow(
        title = stringResource(R.string.premium_title),
        subtitle = stringResource(if (state.isActiveNow()) R.string.premium_active_title else R.string.premium_settings_free),
        icon = Icons.Filled.WorkspacePremium,
        onClick = LocalOpenPremium.current,
    )
}

/** The free minutes left in this send session; tapping it opens the premium sheet. Hidden while none are counted. */
@Composable
fun FreeTimeChip(onClick: () -> Unit) {
    val left by Premium.freeMinutesLeft.collectAsState()
    // With no SEND entry in the map, the function returns early and the chip is not drawn at all.
    val minutes = left[SessionKind.SEND] ?: return
    // minutes is passed twice: first to choose the plural form, then as the format argument, so 1
    // and 5 get different wordings.
    Text(
        pluralStringResource(R.plurals.premium_free_minutes_left, minutes, minutes),
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(ucOrange.copy(alpha = 0.16f))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 3.dp),
        color = ucOrange, fontSize = 11.sp,
    )
}

/** Opens the premium sheet; MainActivity provides it. */
val LocalOpenPremium = staticCompositionLocalOf<() -> Unit> { {} }

/** A settings row: icon, title, the current value below it; tapping it calls [onClick]. */
@Composable
fun SettingsRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // Clipping comes before clickable so the ripple keeps the rounded shape, and the padding comes
    // after it so the padded area still takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(ucRaised), contentAlignment = Alignment.Center) {
            // A null content description means screen readers skip the icon and rely on the title
            // text.
            Icon(icon, null, tint = ucAmber, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the text column take all width left after the 36 dp icon box and 12 dp
        // spacer.
        Column(Modifier.weight(1f)) {
            Text(title, color = ucText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = ucTextMuted, fontSize = 13.sp)
        }
    }
}
