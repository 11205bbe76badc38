/*
 * Tests the RU Mobile admin, the store brand that shows its config, the update app and a sign-in
 * deep link, all against the shared RuMobileStubState, which setUp resets after making sure
 * TestServer.server exists. The first test edits phones and tariffs in the admin and then launches
 * "mobicombphones" to check that the store reflects the saved config. Other tests open the admin
 * from the hub tile, check that the admin API refuses a store-account token, check that the update
 * app persists its chosen mode across launches, and check that a link carrying an auth token opens
 * the store account. Scenarios close through use, and tearDown also calls closeApps().
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.RuMobileStubState
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** RU Mobile admin (alone and as the hub's tile), MobicombUpdateApp and the store's social sign-in return. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h9000dp")
class RuMobileAdminTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()
    private val st = RuMobileStubState
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        TestServer.server
        st.reset()
    }

    /**
     * Every call issues a new login code for the same admin identity.
     */
    private fun code() = TestServer.server.issueLoginCode(JSONObject().put("name", "Админ RU").put("email", "ru@panel.example"))

    /**
     * An extension on the rule, so it reads as compose.codeLogin(); the code is issued before the
     * field is awaited.
     */
    private fun ComposeTestRule.codeLogin() {
        val code = code()
        waitForText("Код входа")
        onNodeWithText("Код входа").performTextInput(code)
        onNodeWithText("Войти").performClick()
    }

    @Test fun adminSignsInWithHubCodeEditsConfigAndTheStoreShowsIt() {
        launchApp("rumobileadmin").use {
            compose.codeLogin()
            compose.waitForText("s25 · Galaxy S25 · ₩1,155,000")
            compose.onAllNodesWithText("Публичное название")[0].performTextInput("Galaxy S25 FE")
            // Index 1 is the second phone's catalog toggle; the save stores its enabled flag as
            // false.
            compose.onAllNodesWithText("В каталоге")[1].performClick() // the iPhone leaves the catalog
            compose.onAllNodesWithText("id тарифа")[0].performTextInput("p10")
            compose.onAllNodesWithText("Добавить тариф")[0].performClick()
            compose.waitForText("p10")
            compose.onAllNodesWithText("Сохранить")[0].performClick()
            compose.waitForText("Сохранено")
        }
        val saved = st.config
        assertEquals("Galaxy S25 FE", saved.getJSONObject("phones").getJSONObject("s25").getString("public_name"))
        assertFalse(saved.getJSONObject("phones").getJSONObject("ip16").getBoolean("enabled"))
        // Five tariffs after one was added means the seeded config had four.
        assertEquals(5, saved.getJSONArray("tariffs").length())
        launchApp("mobicombphones").use {
            compose.waitForText("Galaxy S25 FE")
            // The phone removed from the catalog must not show in the store.
            assertEquals(0, compose.onAllNodesWithText("iPhone 16").fetchSemanticsNodes().size)
        }
    }

    @Test fun hubTileOpensTheAdminWithTheHubsTokenAndStoreTokensAreRefused() {
        launchApp("adminhub").use {
            compose.setUpPin("123456", code())
            compose.waitForText("RU Mobile Admin")
            compose.onNodeWithText("RU Mobile Admin").performClick()
            compose.waitForText("s25 · Galaxy S25 · ₩1,155,000")
        }
        // A token for a store account, marked ru_store_account, must be refused by the admin API
        // with "Требуется вход".
        TestServer.server.tokens["tok-store"] = JSONObject().put("id", "u").put("ru_store_account", true)
        val refused = runCatching { runBlocking { RuMobileAdminApi.config("tok-store") } }
        assertEquals("Требуется вход", refused.exceptionOrNull()?.message)
    }

    @Test fun updateAppShowsTheSavedModeAndSwitchesIt() {
        val prefs = context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE)
        launchApp("mobicombupdate").use {
            compose.waitForText("Кабинет")
            assertEquals(0, compose.onAllNodesWithText("Galaxy S25").fetchSemanticsNodes().size)
            compose.onAllNodesWithText("RU Mobile")[0].performClick()
            compose.waitForText("Galaxy S25")
            // Choosing the mode stores "ru_mobile" under mobicomb_update_mode_v1, and the second
            // launch opens straight on the catalog from that pref.
            assertEquals("ru_mobile", prefs.getString("mobicomb_update_mode_v1", null))
        }
        launchApp("mobicombupdate").use { compose.waitForText("Galaxy S25") }
    }

    @Test fun socialSignInReturnOpensTheStoreAccount() {
        val login = runBlocking {
            val cap = RuStoreAuthApi.captcha()
            // The captcha answer is looked up in st.captchas by its token, and the password and
            // its confirmation match.
            RuStoreAuthApi.register("010-9", "s@o.example", "Соня", "Пак", "secret1", "secret1", cap.getString("captcha_token"), st.captchas.getValue(cap.getString("captcha_token")))
        }
        context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE).edit().putString("mobicomb_update_mode_v1", "ru_mobile").commit()
        // Set before launching the activity directly, so it starts as the update app's brand.
        System.setProperty("cabinet.brand", "mobicombupdate")
        // ruAuthTokenFrom takes the token from the register result, and the link carries it in the
        // token query parameter.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://ru-mobile.example/app/ru-mobile/auth?token=" + ruAuthTokenFrom(login)))
            .setClass(context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText("Galaxy S25")
            compose.onNodeWithTag("store-menu").performClick()
            compose.waitForText("Аккаунт")
            compose.onAllNodesWithText("Аккаунт")[0].performClick()
            compose.waitForText("Соня Пак")
        }
    }
}
