/*
 * Draws one quick-launch app tile in a lazy list. The class is itself the composable item lambda:
 * it takes the lazy scope and an index, and looks the app up in the list it holds. It then draws a
 * gradient badge that launches that app when tapped, with a single-line caption underneath.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class QuickTvAppsItem(
    private val items: List<QuickApp>,
    private val onLaunchApp: (QuickApp) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or the lookup throws IndexOutOfBoundsException.
        val app = items[index]
        Column(Modifier.width(70.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The gradient goes from the app's accentColor, read as a packed ARGB value, to
            // RemotePanel. The click lambda is remembered by onLaunchApp and app, so recomposition
            // keeps the same instance until one of those two changes.
            Box(
                Modifier
                    .width(64.dp)
                    .height(44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(
                                Color(app.accentColor),
                                RemotePanel
                            )
                        )
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(14.dp))
                    .clickable(onClick = remember(onLaunchApp, app) { { onLaunchApp(app) } }),
                contentAlignment = Alignment.Center
            ) {
                Text(app.label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
            }
            // The title is limited to one line with an ellipsis, so a long title cannot make this
            // tile taller than the others.
            Text(
                app.title,
                color = RemoteSoft,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
