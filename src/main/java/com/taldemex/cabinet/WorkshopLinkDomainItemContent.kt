/*
 * Draws the link-domain option at index in a lazy list. It shows as selected while linkDomain
 * holds that domain, and a click stores the domain there.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class WorkshopLinkDomainItemContent(
    private val items: List<String>,
    private val linkDomain: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val domain = items[index]
        // Keyed on both linkDomain and domain, so a new state or a new item rebuilds the click
        // lambda.
        val clickSelect = remember(linkDomain, domain) { { linkDomain.value = domain } }
        val selected = linkDomain.value == domain
        WorkshopOption(domain, selected, Modifier.widthIn(min = 104.dp), clickSelect)
    }
}
