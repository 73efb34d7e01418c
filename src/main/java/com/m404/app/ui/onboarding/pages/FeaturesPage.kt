package com.m404.app.ui.onboarding.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CurrencyBitcoin
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.onboarding.AnimatedGradientBackground
import com.m404.app.ui.onboarding.ParticleField
import com.m404.app.ui.onboarding.StaggeredFadeIn

/**
 * The three features, each with its icon and accent colour, in the order they fade in.
 */
private val features = listOf(
    Triple(Icons.Filled.Lock, Color(0xFF7C3AED), R.string.onboarding_feature_e2e),
    Triple(Icons.Filled.CurrencyBitcoin, Color(0xFFF59E0B), R.string.onboarding_feature_crypto),
    Triple(Icons.Filled.Shield, Color(0xFF10B981), R.string.onboarding_feature_escrow),
)

@Composable
fun FeaturesPage(progress: Float) {
    Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
        AnimatedGradientBackground(
            colors = listOf(
                Color(0xFF0D0D1A),
                Color(0xFF1A1A3E),
                Color(0xFF0D0D1A)
            ),
            pageOffset = progress
        )
        ParticleField(
            particleCount = 20,
            color = Color(0xFF818CF8).copy(alpha = 0.4f),
            pageOffset = progress
        )

        // The features sit in the upper part, above the page title and subtitle.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 32.dp, end = 32.dp, top = 72.dp)
        ) {
            StaggeredFadeIn(itemCount = features.size, pageOffset = progress) { index, alpha ->
                val (icon, color, label) = features[index]
                FeatureRow(icon, color, stringResource(label), Modifier.alpha(alpha))
            }
        }
    }
}

/** One feature: a tinted icon badge followed by its label. */
@Composable
private fun FeatureRow(icon: ImageVector, color: Color, label: String, modifier: Modifier = Modifier) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .padding(12.dp)
    ) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(color.copy(alpha = 0.2f))
        ) {
            Icon(imageVector = icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        }
        Spacer(modifier = Modifier.width(12.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
