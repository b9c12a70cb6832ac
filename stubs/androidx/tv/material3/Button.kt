// Stand-in for androidx.tv:tv-material's Button and ButtonDefaults (that library is served by no
// registry here): just the members this app calls, handing on to androidx.compose.material3.Button.
package androidx.tv.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color

/** Container and content colours of a [Button], unfocused and focused. */
class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

/** How much a [Button] grows, unfocused and focused. */
class ButtonScale(val scale: Float, val focusedScale: Float)

/** Defaults for [Button]. */
object ButtonDefaults {
    fun colors(
        containerColor: Color = Color(0xFF252833),
        contentColor: Color = Color.White,
        focusedContainerColor: Color = Color.White,
        focusedContentColor: Color = Color(0xFF101114),
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ButtonScale(scale, focusedScale)
}

/** A D-pad button whose colours and scale follow its focus. */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scale: ButtonScale = ButtonDefaults.scale(),
    colors: ButtonColors = ButtonDefaults.colors(),
    content: @Composable RowScope.() -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    androidx.compose.material3.Button(
        onClick = onClick,
        modifier = modifier.scale(if (focused) scale.focusedScale else scale.scale),
        colors = androidx.compose.material3.ButtonDefaults.buttonColors(
            containerColor = if (focused) colors.focusedContainerColor else colors.containerColor,
            contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
        ),
        interactionSource = interaction,
        content = content,
    )
}
