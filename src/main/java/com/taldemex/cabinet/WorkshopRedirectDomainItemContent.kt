/*
 * Draws one option of a lazy list of redirect domains as a WorkshopOption. It is marked selected
 * when it equals redirectDomain, and a tap passes that option's string to onDomain.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * redirectDomain is a plain String, so the selection changes only with a new instance.
 */
class WorkshopRedirectDomainItemContent(
    private val items: List<String>,
    private val redirectDomain: String,
    private val onDomain: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // remember is keyed on onDomain and option, so one click lambda survives recompositions
        // and a new one is built when either changes.
        WorkshopOption(
            label = if (option == "redirect.example") "redirect.example" else option,
            selected = redirectDomain == option,
            modifier = Modifier.widthIn(min = 96.dp),
            onClick = remember(onDomain, option) { { onDomain(option) } },
        )
    }
}
