/*
 * Holds ready-made composable lambdas as vals so browser screens can pass fixed texts, icons,
 * spacers and a hint card straight into Compose slot parameters. Each val's receiver type matches
 * the slot it fits: plain () -> Unit for free slots, RowScope for button content and LazyItemScope
 * for lazy list items. Because they live in an object and capture nothing, every use shares one
 * lambda instance.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FindInPage
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable content blocks used by the browser screens.
internal object BrowserGksSlots {
    /**
     * Compact twin of addressPlaceholder with the same literal and MutedText color but 13.sp
     * instead of 14.sp, so a change to the wording must be made in both.
     */
    val addressPlaceholderCompact: @Composable () -> Unit = {
        Text(
            "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0430\u043f\u0440\u043e\u0441 \u0438\u043b\u0438 URL",
            color = MutedText,
            fontSize = 13.sp
        )
    }

    /**
     * Has no receiver, unlike the RowScope labels below, so it suits slots that take a plain
     * composable rather than a Button's row content.
     */
    val findOnPageLabel: @Composable () -> Unit = {
        Text("\u041d\u0430\u0439\u0442\u0438 \u043d\u0430 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435")
    }

    /**
     * The RowScope receiver lets this go directly into a Button's content slot, and the Text uses
     * the theme's default style.
     */
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")
    }

    val goHomeLabel: @Composable RowScope.() -> Unit = {
        Text("\u041d\u0430 \u0433\u043b\u0430\u0432\u043d\u0443\u044e")
    }

    /**
     * This icon carries a content description for screen readers. shieldIcon draws the same glyph
     * with a null description at a fixed 28.dp. The Box centers the icon inside whatever size the
     * slot gives it.
     */
    val shieldBadge: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Shield, "\u0417\u0430\u0449\u0438\u0442\u0430", tint = Neon)
        }
    }

    /**
     * Adds 76.dp of empty space when emitted as a lazy list item, letting the last real item
     * scroll further up.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(76.dp))
    }

    val addressPlaceholder: @Composable () -> Unit = {
        Text(
            "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0430\u043f\u0440\u043e\u0441 \u0438\u043b\u0438 URL",
            color = MutedText,
            fontSize = 14.sp
        )
    }

    /**
     * Null content description marks this copy as decorative.
     */
    val shieldIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Shield, null, Modifier.size(28.dp), tint = Neon)
        }
    }

    /**
     * Uses MainText as its tint, unlike the muted delete icons, at 27.dp, and has a content
     * description.
     */
    val homeIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Home, "\u0414\u043e\u043c\u043e\u0439", Modifier.size(27.dp), tint = MainText)
        }
    }

    /**
     * closeTabIcon and deleteIcon draw the same DeleteOutline glyph in MutedText. They differ only
     * in content description, so accessibility text is what tells the two actions apart.
     */
    val closeTabIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.DeleteOutline,
            "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0432\u043a\u043b\u0430\u0434\u043a\u0443",
            tint = MutedText
        )
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c", tint = MutedText)
    }

    /**
     * The version text is a hard-coded literal, so it changes only when edited here.
     */
    val versionFooter: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u0412\u0435\u0440\u0441\u0438\u044f 2026.08.07-ik-secure",
            color = MutedText,
            fontSize = 11.sp
        )
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0442\u043c\u0435\u043d\u0430")
    }

    val clearLabel: @Composable RowScope.() -> Unit = {
        Text("\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c")
    }

    val denyLabel: @Composable RowScope.() -> Unit = {
        Text("\u0417\u0430\u043f\u0440\u0435\u0442\u0438\u0442\u044c")
    }

    val allowLabel: @Composable RowScope.() -> Unit = {
        Text("\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044c")
    }

    /**
     * The icon's description is null because the Text beside it already labels the button. The
     * 5.dp start padding separates the label from the 18.dp icon in the row.
     */
    val summarizePageButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.FindInPage, null, Modifier.size(18.dp))
        Text(
            "\u041f\u0435\u0440\u0435\u0441\u043a\u0430\u0437\u0430\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443",
            Modifier.padding(start = 5.dp),
            fontSize = 11.sp
        )
    }

    /**
     * Mirrors summarizePageButtonContent's layout: an 18.dp icon, 5.dp gap and 11.sp text. Keep
     * the two in step so the buttons match.
     */
    val clearChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, null, Modifier.size(18.dp))
        Text(
            "\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u0447\u0430\u0442",
            Modifier.padding(start = 5.dp),
            fontSize = 11.sp
        )
    }

    /**
     * Lays out a semibold MainText heading above a MutedText body, with 14.dp inner padding and
     * 7.dp between the two texts.
     */
    val assistantHintContent: @Composable () -> Unit = {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text(
                "\u0427\u0442\u043e \u043c\u043e\u0436\u043d\u043e \u0441\u0434\u0435\u043b\u0430\u0442\u044c",
                color = MainText,
                fontWeight = FontWeight.SemiBold
            )
            // The bullet items sit in one Text, separated by newlines and each led by a bullet
            // character. Adding an item means editing this string, not adding composables.
            Text(
                "\u2022 \u0437\u0430\u0434\u0430\u0442\u044c \u043e\u0431\u044b\u0447\u043d\u044b\u0439 \u0432\u043e\u043f\u0440\u043e\u0441\n\u2022 \u043e\u0431\u044a\u044f\u0441\u043d\u0438\u0442\u044c \u0438\u043b\u0438 \u043f\u0435\u0440\u0435\u0432\u0435\u0441\u0442\u0438 \u0442\u0435\u043a\u0441\u0442\n\u2022 \u043f\u0435\u0440\u0435\u0441\u043a\u0430\u0437\u0430\u0442\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u0443\u044e \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443\n\u2022 \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c \u0434\u0438\u0430\u043b\u043e\u0433 \u0441 \u0443\u0447\u0451\u0442\u043e\u043c \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439",
                color = MutedText,
                fontSize = 12.sp
            )
        }
    }

    /**
     * Transparent fill plus a 1.dp white border at 0.08 alpha draws an outlined card. Passing
     * assistantHintContent as the Surface content keeps the hint layout defined once.
     */
    val assistantHintCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
            content = assistantHintContent
        )
    }
}
