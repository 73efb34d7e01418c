/*
 * Draws a circular group avatar. When an image URL is given, Coil loads it, and a colored circle
 * with the name's first letter shows while it loads or if it fails. Without a URL, only that
 * lettered circle is drawn. The circle color comes from a CRC32 hash of the name mapped into a
 * fixed eight-color palette, and the letter size scales with the avatar size.
 */
package com.m404.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.SubcomposeAsyncImage

import com.m404.app.util.Constants

import java.util.zip.CRC32

@Composable
fun GroupAvatar(
    groupName: String,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    size: Dp = 40.dp
) {
    val colors = listOf(
        Color(0xFF3B82F6), Color(0xFF22C55E), Color(0xFFEAB308),
        Color(0xFFA855F7), Color(0xFFEC4899), Color(0xFF6366F1),
        Color(0xFFEF4444), Color(0xFF14B8A6)
    )
    // An empty name falls back to "G", so "alpha" gives "A" and "" gives "G".
    val initial = groupName.firstOrNull()?.uppercase() ?: "G"
    // Same group name always maps to the same color
    val bgColor = colors[kotlin.math.abs(crc32(groupName)) % colors.size]
    // The letter is 40% of the diameter, so the default 40.dp gives 16.sp.
    val fontSize = (size.value * 0.4f).sp

    // Paths starting with "/" are joined to Constants.BASE_URL, so "/img/a.png" becomes BASE_URL +
    // "/img/a.png". Full URLs pass through unchanged.
    val imageUrlResolved = imageUrl?.let { if (it.startsWith("/")) Constants.BASE_URL + it else it }
    if (imageUrlResolved != null) {
        // The caller's modifier sizes the image itself, while the loading and error placeholders
        // are drawn inside it.
        coil.compose.SubcomposeAsyncImage(
            model = imageUrlResolved,
            contentDescription = groupName,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            loading = {
                InitialsCircle(initial, bgColor, size, fontSize)
            },
            error = {
                InitialsCircle(initial, bgColor, size, fontSize)
            },
            contentScale = ContentScale.Crop
        )
    } else {
        InitialsCircle(initial, bgColor, size, fontSize, modifier)
    }
}

@Composable
private fun InitialsCircle(
    initial: String,
    bgColor: Color,
    size: Dp,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(bgColor),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = initial,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * CRC32's value is an unsigned 32-bit number held in a Long, and toInt keeps only the low 32 bits,
 * so results of 2^31 or more turn negative; the caller applies abs before taking the modulo.
 */
private fun crc32(input: String): Int {
    val crc = CRC32()
    crc.update(input.toByteArray())
    return crc.value.toInt()
}
