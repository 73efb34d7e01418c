/*
 * Holds four ready-made icon lambdas for contact actions: send a message, remove a contact and add
 * a contact. Each draws an 18dp icon with a label from string resources and a tint read from
 * MaterialTheme.colorScheme, so the color follows the active theme. Every lambda is stored as a
 * val in a Kotlin object, so it is built once and the same instance is returned on every read.
 * lambda_1 and lambda_4 draw the same icon with the same label and tint, but they are separate
 * instances.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * Cached composable lambdas for the contact icons of ContactComponents.kt.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ContactComponentsKt` {
  /**
   * The colorScheme tint is read when the icon composes, so the icon picks up the color scheme of
   * the enclosing MaterialTheme.
   */
  val lambda_1: @Composable (() -> Unit) = composableLambdaInstance(
    -1517993907,
    false,
    @Composable {
      Icon(
        Icons.Outlined.ChatBubbleOutline,
        contentDescription = stringResource(R.string.messaging_send_message),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * The delete icon uses the error color, which sets it apart from the primary-tinted icons in
   * this object.
   */
  val lambda_2: @Composable (() -> Unit) = composableLambdaInstance(
    -1281824084,
    false,
    @Composable {
      Icon(
        Icons.Default.Delete,
        contentDescription = stringResource(R.string.messaging_remove_contact),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * The People icon is labeled with the add-contact string.
   */
  val lambda_3: @Composable (() -> Unit) = composableLambdaInstance(
    84604984,
    false,
    @Composable {
      Icon(
        Icons.Filled.People,
        contentDescription = stringResource(R.string.messaging_add_contact),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * This draws exactly what lambda_1 draws, but it is a different object, so the two compare
   * unequal by identity.
   */
  val lambda_4: @Composable (() -> Unit) = composableLambdaInstance(
    -792473503,
    false,
    @Composable {
      Icon(
        Icons.Outlined.ChatBubbleOutline,
        contentDescription = stringResource(R.string.messaging_send_message),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.primary
      )
    }
  ) as @Composable (() -> Unit)
}
