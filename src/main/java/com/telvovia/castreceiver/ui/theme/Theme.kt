/*
 * Defines the app's palette, two font families and CastReceiverTheme. The theme maps the palette
 * onto a Material 3 dark colour scheme and puts the Atkinson family on the three body styles and
 * labelLarge. ucHeading is not part of the typography: composables apply it directly, as the media
 * card's title does.
 */
package com.telvovia.castreceiver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.telvovia.castreceiver.R

// Backgrounds, darkest first.
val ucNight = Color(0xFF0B0F1A)
/**
 * Used as the Material surface colour; ucRaised becomes surfaceVariant, and ucLine becomes
 * outline.
 */
val ucSurface = Color(0xFF131A2A)
val ucRaised = Color(0xFF1C2438)
val ucLine = Color(0xFF2C3652)

// Text, strongest first.
val ucText = Color(0xFFF3F4F8)
val ucTextSoft = Color(0xFFD0D4E0)
val ucTextMuted = Color(0xFF9AA3B8)
val ucTextDim = Color(0xFF6B7590)

// Accent and the text drawn on it.
val ucAmber = Color(0xFFFFB020)
val ucInk = Color(0xFF1A1205)
val ucGlow = Color(0xFFFF7A3D)
val ucOrange = Color(0xFFFF8A3D)

// Roles: playing/ok, volume, errors, secondary accents.
val ucMint = Color(0xFF34D399)
val ucSky = Color(0xFF60A5FA)
val ucError = Color(0xFFEF4444)
val ucDangerLight = Color(0xFFFCA5A5)
val ucIris = Color(0xFF8B7CF6)
val ucOrchid = Color(0xFFD47CF6)
val ucSage = Color(0xFF9BC59D)

/**
 * Both gradients run left to right across the width they fill.
 */
val ucGlowBrush = Brush.horizontalGradient(listOf(ucAmber, ucGlow))
val ucIrisBrush = Brush.horizontalGradient(listOf(ucIris, ucOrchid))

/**
 * Only two weights are given, so Bold text gets the bold file and SemiBold the semibold one.
 */
private val Bricolage = FontFamily(
    Font(R.font.bricolage_semibold, FontWeight.SemiBold),
    Font(R.font.bricolage_bold, FontWeight.Bold),
)
private val Atkinson = FontFamily(
    Font(R.font.atkinson_regular, FontWeight.Normal),
    Font(R.font.atkinson_semibold, FontWeight.SemiBold),
    Font(R.font.atkinson_bold, FontWeight.Bold),
)

/**
 * Bold weight, so headings use the bricolage_bold file.
 */
val ucHeading = TextStyle(fontFamily = Bricolage, fontWeight = FontWeight.Bold)

private val Body = TextStyle(fontFamily = Atkinson)

@Composable
fun CastReceiverTheme(content: @Composable () -> Unit) {
    // The default Typography is the base. merge keeps each style's sizes and spacing and swaps in
    // the Atkinson family. Styles not listed below keep the default font.
    val base = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = ucAmber, onPrimary = ucInk,
            secondary = ucSky, tertiary = ucMint, error = ucError,
            background = ucNight, onBackground = ucText,
            surface = ucSurface, onSurface = ucText,
            surfaceVariant = ucRaised, onSurfaceVariant = ucTextMuted,
            outline = ucLine,
        ),
        typography = base.copy(
            bodyLarge = base.bodyLarge.merge(Body),
            bodyMedium = base.bodyMedium.merge(Body),
            bodySmall = base.bodySmall.merge(Body),
            labelLarge = base.labelLarge.merge(Body),
        ),
        content = content,
    )
}
