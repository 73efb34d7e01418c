/*
 * Builds the first onboarding page as a stack of layers in one centered Box: an animated gradient,
 * a particle field, a pulsing glow, a ring of orbiting icons and the app logo. The same progress
 * value is passed to every animated layer as its pageOffset, so all of them follow the pager
 * position together. Box draws its children in order, so each layer paints over the one before it
 * and the logo ends up on top.
 */
package com.m404.app.ui.onboarding.pages

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.OrbitingIcons
import com.m404.app.ui.onboarding.ParticleField
import com.m404.app.ui.onboarding.PulsingGlow

@Composable
fun WelcomePage(progress: Float) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedGradientBackground(
            pageOffset = progress,
            colors = listOf(Color(0xFF0D0D1A), Color(0xFF1A0A2E), Color(0xFF0D0D1A)),
        )
        ParticleField(
            particleCount = 25,
            color = Color(0xFF7C3AED).copy(alpha = 0.4f),
            pageOffset = progress,
        )
        // The 180.dp size is twice the 90.dp radius, which is also the radius given to
        // OrbitingIcons below.
        PulsingGlow(
            modifier = Modifier.size(180.dp),
            color = Color(0xFF7C3AED),
            radius = 90.dp,
            pageOffset = progress,
        )
        // Each entry is its own composable lambda. The second one draws a plain 28.dp rounded
        // square filled with the tint colour instead of an icon.
        OrbitingIcons(
            radius = 90.dp,
            items = listOf<@Composable () -> Unit>(
                { Text("👔", fontSize = 28.sp) },
                {
                    Box(modifier = Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF818CF8)))
                },
                { WalletIcon(tint = Color(0xFF818CF8), modifier = Modifier.size(28.dp)) },
            ),
            pageOffset = progress,
        )
        Image(
            painter = painterResource(id = R.drawable.ic_logo),
            contentDescription = "Logo",
            modifier = Modifier.size(96.dp),
        )
    }
}

/**
 * Draws the Material filled Lock vector in the given tint. With a null contentDescription,
 * accessibility services treat it as decorative.
 */
@Composable
internal fun WalletIcon(tint: Color, modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Filled.Lock,
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}
