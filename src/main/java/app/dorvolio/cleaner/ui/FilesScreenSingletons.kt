/*
 * Holds fixed Compose content lambdas for a files screen: filter labels, icon-plus-text compress
 * labels, bold dialog titles and dialog button labels. Each is stored once as a value on an
 * object, so every caller gets the same lambda instance. Text is read from string resources when
 * the lambda composes, so it follows the current locale.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dorvolio.cleaner.R

/** Composable lambdas from FilesScreen.kt */
@Suppress("UnusedReceiverParameter")
public object FilesScreenSingletons {
  internal val filterAllLabel: @Composable () -> Unit = { Text(stringResource(R.string.filter_all)) }

  /**
   * Literal text rather than a string resource, so this label reads the same in every locale.
   */
  internal val whatsAppLabel: @Composable () -> Unit = { Text("WhatsApp") }

  /**
   * The RowScope receiver lets this be passed where row-scoped content is expected. The 16 dp icon
   * has no content description because the text beside it, inset 6 dp, already names the action.
   */
  internal val photoCompressLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = NIcons.image,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Text(
      text = stringResource(R.string.photo_compress),
      modifier = Modifier.padding(start = 6.dp),
      style = MaterialTheme.typography.labelMedium,
    )
  }

  internal val videoCompressLabel: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = NIcons.video,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Text(
      text = stringResource(R.string.video_compress),
      modifier = Modifier.padding(start = 6.dp),
      style = MaterialTheme.typography.labelMedium,
    )
  }

  /**
   * Uses the same video_compress string as the compress label, so the label and the dialog title
   * use the same wording.
   */
  internal val videoDialogTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.video_compress),
      fontWeight = FontWeight.Bold,
    )
  }

  internal val videoStartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.video_start))
  }

  internal val videoCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
  }

  internal val photoDialogTitle: @Composable () -> Unit = {
    Text(
      text = stringResource(R.string.photo_compress),
      fontWeight = FontWeight.Bold,
    )
  }

  internal val photoStartLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.video_start))
  }

  internal val photoCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_close))
  }
}
