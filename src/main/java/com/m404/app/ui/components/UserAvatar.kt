/*
 * Draws a round user avatar: a remote image when a URL is given, otherwise a coloured circle
 * showing the name's first letter. The circle colour comes from a fixed palette, indexed by a
 * CRC32 of the username, so the same name always gets the same colour. The letter circle is also
 * shown while the image loads and if it fails.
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
fun UserAvatar(
    username: String,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
    size: Dp = 40.dp
) {
    val colors = listOf(
        Color(0xFF3B82F6), Color(0xFF22C55E), Color(0xFFEAB308), Color(0xFFA855F7),
        Color(0xFFEC4899), Color(0xFF6366F1), Color(0xFFEF4444), Color(0xFF14B8A6)
    )

    // An empty username shows "?" instead of a letter.
    val letter = username.firstOrNull()?.uppercase() ?: "?"
    // The CRC32 can be negative once cut to Int, so the remainder runs from -7 to 7 and abs brings
    // it into 0..7; e.g. -13 % 8 = -5, giving index 5.
    val colorIndex = (crc32(username) % colors.size).let { Math.abs(it) }
    val bgColor = colors[colorIndex]
    // The letter's size is 40% of the avatar size, e.g. 40.dp gives 16.sp.
    val fontSize = (size.value * 0.4f).sp

    // A URL starting with "/" is taken as a server path and prefixed with Constants.BASE_URL; any
    // other URL is used as it is.
    val effectiveUrl = imageUrl?.let {
        if (it.startsWith("/")) Constants.BASE_URL + it else it
    }

    if (effectiveUrl != null) {
        // The caller's modifier already sizes and clips the image, so the placeholders get a plain
        // Modifier and just fill that slot.
        SubcomposeAsyncImage(
            model = effectiveUrl,
            contentDescription = username,
            modifier = modifier
                .size(size)
                .clip(CircleShape),
            loading = {
                InitialsAvatar(letter = letter, bgColor = bgColor, size = size, fontSize = fontSize, modifier = Modifier)
            },
            error = {
                InitialsAvatar(letter = letter, bgColor = bgColor, size = size, fontSize = fontSize, modifier = Modifier)
            },
            contentScale = ContentScale.Crop
        )
    } else {
        InitialsAvatar(letter = letter, bgColor = bgColor, size = size, fontSize = fontSize, modifier = modifier)
    }
}

@Composable
private fun InitialsAvatar(
    letter: String,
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
            text = letter,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold
        )
    }
}

// Stable hash of the username, used to pick the avatar colour
private fun crc32(input: String): Int {
    val crc = CRC32()
    crc.update(input.toByteArray())
    // The CRC value is an unsigned 32-bit number held in a Long; toInt keeps its low 32 bits,
    // which can come out negative.
    return crc.value.toInt()
}
