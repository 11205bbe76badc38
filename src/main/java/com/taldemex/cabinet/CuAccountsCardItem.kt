/*
 * Draws one account row of a lazy list from the item at the given index. The item must be a
 * JSONObject, and its fields are read by key through cuText. A weighted column holds a bold title
 * and a muted details line. It sits beside a fixed-width password button, which hands this row's
 * own JSONObject to onSetPassword.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Row content for one account: title, login details and a button to set its password.
class CuAccountsCardItem(private val items: List<Any?>, private val onSetPassword: (JSONObject) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Every index the list asks for must hold a JSONObject. Any other element makes this cast
        // throw, and an index outside items throws as well.
        val account = items.get(index) as JSONObject
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(CuSoft).border(1.dp, CuLine, shape = RoundedCornerShape(10.dp)).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the column take only the width left after the 86 dp button and the
            // 8 dp spacing. Long text is then cut to one line instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                val segmentTitle = cuText(account, "segment_title")
                // A blank segment title, such as "" or "   ", falls back to the username.
                Text(
                    text = if (segmentTitle.isBlank()) cuText(account, "username") else segmentTitle,
                    color = CuText,
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1
                )
                // The separators are always added. So if login_alias is empty, the line reads " ·
                // user · role".
                Text(
                    text = cuText(account, "login_alias") + " · " + cuText(account, "username") + " · " + cuText(account, "role"),
                    color = CuMuted,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
            // Keyed on onSetPassword and account, so the click handler is rebuilt only when either
            // changes. It passes this row's own JSONObject.
            CuMiniButton("Пароль", Modifier.width(86.dp), CuGold, remember(onSetPassword, account) { { onSetPassword(account) } })
        }
    }
}
