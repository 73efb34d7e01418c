/*
 * Draws the 18 dp move-up arrow for a featured product row, with a localized content description.
 * When isFirst is true, the arrow is tinted onSurface at 20% alpha instead of full onSurface.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R

/**
 * isFirst is fixed when the object is built, so a new instance is needed to reflect a changed
 * position.
 */
internal class FeaturedProductMoveUpIcon(private val isFirst: Boolean) {

	@Composable
	operator fun invoke() {
		Icon(
			Icons.Filled.ArrowUpward, stringResource(R.string.admin_featured_move_up),
			Modifier.size(18.dp),
			tint = if (!isFirst) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
		)
	}
}
