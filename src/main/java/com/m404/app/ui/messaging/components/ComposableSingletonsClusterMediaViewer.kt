/*
 * Holds five ready-made icon lambdas for the media viewer's actions: close, save, share, forward
 * and gallery. Each draws a filled Material icon tinted white, with an accessibility label read
 * from string resources. Because each lambda is stored as a val in a Kotlin object, it is built
 * once and the same instance is returned on every read. Callers pass these lambdas as icon content
 * wherever an action button needs one.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Shortcut
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * Cached composable lambdas for the action icons of ClusterMediaViewer.kt.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ClusterMediaViewerKt` {
  /**
   * The close icon's tint is fixed to Color.White rather than a theme color, so it stays white in
   * both light and dark themes.
   */
  val lambda_1: @Composable (() -> Unit) = composableLambdaInstance(
    851952104,
    false,
    @Composable {
      // stringResource runs inside the lambda, so the label is looked up each time the icon
      // composes and follows the current locale.
      Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
        tint = Color.White
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * The download icon is labeled with the save string, not a download string.
   */
  val lambda_2: @Composable (() -> Unit) = composableLambdaInstance(
    -570080644,
    false,
    @Composable {
      Icon(
        Icons.Default.Download,
        contentDescription = stringResource(R.string.save),
        tint = Color.White
      )
    }
  ) as @Composable (() -> Unit)

  val lambda_3: @Composable (() -> Unit) = composableLambdaInstance(
    -52101915,
    false,
    @Composable {
      Icon(
        Icons.Default.Share,
        contentDescription = stringResource(R.string.media_share),
        tint = Color.White
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * The AutoMirrored variant flips horizontally in right-to-left layouts. It is labeled with the
   * forward string.
   */
  val lambda_4: @Composable (() -> Unit) = composableLambdaInstance(
    179566596,
    false,
    @Composable {
      Icon(
        Icons.AutoMirrored.Filled.Shortcut,
        contentDescription = stringResource(R.string.thread_forward),
        tint = Color.White
      )
    }
  ) as @Composable (() -> Unit)

  /**
   * The gallery icon uses the same white tint as the other four icons.
   */
  val lambda_5: @Composable (() -> Unit) = composableLambdaInstance(
    411235107,
    false,
    @Composable {
      Icon(
        Icons.Default.PhotoLibrary,
        contentDescription = stringResource(R.string.thread_media_gallery),
        tint = Color.White
      )
    }
  ) as @Composable (() -> Unit)
}
