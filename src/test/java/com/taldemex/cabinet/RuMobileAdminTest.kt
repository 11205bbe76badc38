package com.taldemex.cabinet

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.RuMobileStubState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h9000dp")
class RuMobileAdminTest {
    @get:Rule val compose = createComposeRule()
    private val st = RuMobileStubState
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        TestServer.server
        st.reset()
    }

    /** What the hub's login leaves: its token in the module's prefs. */
    private fun signedIn() {
        val token = "tok-rumobile-admin"
        TestServer.server.tokens[token] = JSONObject().put("id", 1).put("full_name", "Админ")
        context.getSharedPreferences("ru_mobile_admin_api", Context.MODE_PRIVATE).edit().putString("token", token).commit()
    }

    @Test fun adminEditsOverridesAndTariffsAndTheStoreShowsThem() {
        signedIn()
        compose.setContent { RuMobileAdminApp() }
        compose.waitForText("s25 · Galaxy S25 · ₩1,155,000")
        compose.onAllNodesWithText("Публичное название")[0].performTextInput("Galaxy S25 FE")
        compose.onAllNodesWithText("В каталоге")[1].performClick() // the iPhone leaves the catalog
        compose.onAllNodesWithText("id тарифа")[0].performTextInput("p10")
        compose.onAllNodesWithText("Добавить тариф")[0].performClick()
        compose.waitForText("p10")
        compose.onAllNodesWithText("Сохранить")[0].performClick()
        compose.waitForText("Сохранено")
        val saved = st.config
        assertEquals("Galaxy S25 FE", saved.getJSONObject("phones").getJSONObject("s25").getString("public_name"))
        assertFalse(saved.getJSONObject("phones").getJSONObject("ip16").getBoolean("enabled"))
        assertEquals(5, saved.getJSONArray("tariffs").length())
        val store = kotlinx.coroutines.runBlocking { nextConfig() }.catalog()
        assertEquals(listOf("Galaxy S25 FE"), store.map { it.name })
    }

    @Test fun adminWithoutHubTokenOrWithAStoreTokenGetsNoConfig() {
        compose.setContent { RuMobileAdminApp() }
        compose.waitForText("Войдите в админ-хаб: его вход открывает этот модуль.")
        val storeUser = JSONObject().put("id", "u").put("ru_store_account", true)
        TestServer.server.tokens["tok-store"] = storeUser
        val refused = runCatching { kotlinx.coroutines.runBlocking { RuMobileAdminApi.config("tok-store") } }
        assertEquals("Требуется вход", refused.exceptionOrNull()?.message)
    }

    @Test fun updateAppShowsTheSavedModeAndSwitchesIt() {
        val prefs = context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE)
        compose.setContent { MobicombUpdateApp() }
        compose.waitForText("Кабинет")
        assertEquals(0, compose.onAllNodesWithText("Galaxy S25").fetchSemanticsNodes().size)
        compose.onAllNodesWithText("RU Mobile")[0].performClick()
        compose.waitForText("Galaxy S25")
        assertEquals("ru_mobile", prefs.getString("mobicomb_update_mode_v1", null))
    }
}
