/*
 * Lays out a full-screen horizontal pager with a fixed control row drawn over its bottom edge. One
 * pager state drives three things: the offset each page hands its animation, the indicator's
 * selected dot, and whether the right-hand button advances or finishes. The coroutine scope lets
 * the button run the suspending animated scroll from a click handler. Nothing here stores
 * progress, so each caller decides what completing means.
 */
package com.m404.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.m404.app.R
import kotlinx.coroutines.launch

/**
 * Kept at top level so the Skip button gets one stable content lambda; half opacity makes it read
 * as secondary to the main button.
 */
private val skipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_skip), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
}

/**
 * Swipeable pages, each drawing its animation full screen with its title and subtitle over the
 * lower part. Each animation gets its page's distance from the current page (0 when centred), so
 * pages far off screen stop animating. Skip, or the last page's start button, calls [onComplete].
 */
@Composable
fun OnboardingPager(
    pages: List<OnboardingPageContent>,
    onComplete: () -> Unit,
) {
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from currentPage; with three pages it is true only while
    // currentPage is 2.
    val isLastPage = pagerState.currentPage == pages.lastIndex

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0D0D1A))) {
        // For each page, pageOffset is its distance from the current page: with current page 1,
        // page 2 and a fraction of 0.3, (1 - 2) + 0.3 gives -0.7, and the centred page gets about
        // 0.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val pageOffset = (pagerState.currentPage - page) + pagerState.currentPageOffsetFraction
            val content = pages[page]
            Box(modifier = Modifier.fillMaxSize()) {
                // Drawn first so the title column, the next child of this Box, paints on top of
                // the animation.
                content.animation(pageOffset)
                // The 120dp bottom padding keeps the text above the control row that is overlaid
                // below it.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(start = 32.dp, end = 32.dp, bottom = 120.dp),
                ) {
                    Text(
                        text = stringResource(content.titleRes),
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = stringResource(content.subtitleRes),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Sits outside the pager, so it stays fixed while pages slide; navigationBarsPadding lifts
        // it clear of the system navigation bar.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 24.dp),
        ) {
            TextButton(onClick = onComplete, content = skipButtonLabel)
            OnboardingPageIndicator(count = pages.size, selected = pagerState.currentPage)
            // Off the last page a click only scrolls forward by one page with animation. It is
            // launched in the remembered scope because animateScrollToPage suspends.
            Button(
                onClick = {
                    if (isLastPage) onComplete()
                    else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                },
            ) {
                // The label checks the same isLastPage value as the click handler, so text and
                // action always agree.
                Text(stringResource(if (isLastPage) R.string.onboarding_start else R.string.onboarding_next))
            }
        }
    }
}
