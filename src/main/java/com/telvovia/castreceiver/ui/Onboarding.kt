/*
 * A three-page onboarding screen in Compose. A horizontal pager's state drives everything else:
 * the body of each page, the dot indicator and the label and action of the bottom button. The
 * caller's onDone runs either from the bottom button on the last page or from the text button in
 * the top row, so finishing onboarding is left entirely to the caller.
 */
package com.telvovia.castreceiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telvovia.castreceiver.R
import com.telvovia.castreceiver.ui.components.UcBeacon
import com.telvovia.castreceiver.ui.components.UcGlowButton
import com.telvovia.castreceiver.ui.theme.ucAmber
import com.telvovia.castreceiver.ui.theme.ucHeading
import com.telvovia.castreceiver.ui.theme.ucInk
import com.telvovia.castreceiver.ui.theme.ucLine
import com.telvovia.castreceiver.ui.theme.ucSky
import com.telvovia.castreceiver.ui.theme.ucText
import com.telvovia.castreceiver.ui.theme.ucTextSoft

import kotlinx.coroutines.launch

@Composable
fun Onboarding(onDone: () -> Unit) {
    // The list is rebuilt on each recomposition. Its order is load-bearing: the first entry's null
    // icon selects the beacon, and index 2 picks the sky accent further down.
    val pages = listOf(
        OnboardPage(icon = null, title = R.string.onb1_title, body = R.string.onb1_body),
        OnboardPage(Icons.Default.Cast, R.string.onb2_title, R.string.onb2_body),
        OnboardPage(Icons.Default.Language, R.string.onb3_title, R.string.onb3_body)
    )
    // The page count is read through a lambda over the same list, so it stays 3 while the list
    // keeps three entries.
    val state = rememberPagerState(pageCount = { pages.size })
    // The bottom button's onClick is not a coroutine, so this composition-bound scope is what runs
    // the suspending page animation.
    val scope = rememberCoroutineScope()
    // With three pages this is true only when currentPage is 2. It is recomputed on every
    // recomposition, so the button label follows swipes as well as taps.
    val last = state.currentPage == pages.lastIndex

    Surface(Modifier.fillMaxSize(), color = ucInk) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDone) {
                    Text("", color = Color.Transparent)
                }
            }

            // weight(1f) gives the pager whatever height is left after the top row, the indicator,
            // the spacers and the button.
            HorizontalPager(state = state, modifier = Modifier.weight(1f)) { page ->
                val p = pages[page]
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // A page with no icon shows the large active beacon in place of a tinted
                    // circle.
                    if (p.icon == null) {
                        UcBeacon(active = true, size = 180.dp)
                    } else {
                        // The accent is chosen by page index, not by icon. Page 1 (Cast) gets
                        // amber and page 2 (Language) gets sky, so reordering the pages changes
                        // their colours.
                        val accent = if (page == 2) ucSky else ucAmber
                        Box(
                            Modifier.size(120.dp).clip(CircleShape).background(accent.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(p.icon, null, tint = accent, modifier = Modifier.size(56.dp))
                        }
                    }
                    Spacer(Modifier.height(36.dp))
                    Text(stringResourceSafe(p.title), color = ucText, fontSize = 30.sp,
                        style = ucHeading, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(14.dp))
                    Text(stringResourceSafe(p.body), color = ucTextSoft, fontSize = 16.sp,
                        lineHeight = 24.sp, textAlign = TextAlign.Center)
                }
            }

            // Pager indicator
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current page is drawn as a 24x8 pill and the others as 8x8 dots. For
                // example, on page 1 the widths are 8, 24, 8, and only the middle one is amber.
                repeat(pages.size) { i ->
                    Box(
                        Modifier.size(if (i == state.currentPage) 24.dp else 8.dp, 8.dp)
                            .clip(CircleShape)
                            .background(if (i == state.currentPage) ucAmber else ucLine)
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // On pages 0 and 1 the button animates to currentPage + 1, so 0 goes to 1 and 1 goes
            // to 2. On page 2 it calls onDone instead, so it never scrolls past the last page.
            UcGlowButton(
                stringResourceSafe(if (last) R.string.onb_start else R.string.onb_next),
                onClick = { if (last) onDone() else scope.launch { state.animateScrollToPage(state.currentPage + 1) } },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * This only delegates to stringResource, so the id must name an existing string resource.
 */
@Composable
private fun stringResourceSafe(id: Int): String = stringResource(id)

/** One onboarding page: a null [icon] shows the large beacon instead. */
private data class OnboardPage(val icon: ImageVector?, @StringRes val title: Int, @StringRes val body: Int)
