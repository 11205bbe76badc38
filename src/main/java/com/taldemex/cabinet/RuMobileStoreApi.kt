/*
 * Models the phone store's catalog, converts it to and from the server's JSON, computes a device's
 * subsidy, instalment principal and monthly payment, and wraps the store's public, auth and admin
 * HTTP endpoints. Every endpoint goes through ruRequest, which runs on the IO dispatcher, sends an
 * optional bearer token and JSON body, and turns a non-2xx reply into an exception carrying the
 * server's detail text. ruMobileConfigFrom builds the config, and catalog() then patches each
 * custom phone with the override stored under its id and drops disabled phones. The toJson
 * functions write the same keys the parsers read, so a config sent by the admin save parses back
 * with the same values.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// RU Mobile store: catalog model, config parsing, and the clients of the store's public, auth and
// admin APIs.

data class PhoneColorOption(val name: String, val value: String, val imageUrl: String = "")

/** How the buyer connects: a new number, number portability (MNP) or a phone change on the same operator. */
enum class ConnectionOption(val key: String, val title: String) {
    New("new", "Новый номер"),
    Mnp("mnp", "Перенос номера"),
    Change("change", "Смена телефона");

    companion object {
        /**
         * Any unknown or empty key falls back to a new number. For example, "foo" yields New.
         */
        fun of(key: String): ConnectionOption = entries.firstOrNull { it.key == key } ?: New
    }
}

data class OperatorOption(val key: String, val title: String)

data class ExtraDiscountSettings(val enabled: Boolean, val amount: Int)

data class PhonePlan(val id: String, val name: String, val price: Int, val details: String = "")

data class OperatorPlanIds(val title: String, val firstPlanIds: List<String>, val afterPlanIds: List<String>)

data class ServiceOption(val id: String, val title: String, val price: Int)

data class GiftOption(val id: String, val title: String)

data class SiteNotification(val id: String, val title: String, val text: String)

data class PhoneDevice(
    val id: String,
    val name: String,
    val brand: String,
    val factoryPrice: Int,
    val support: Int,
    val principal: Int?,
    val imageUrl: String,
    val colors: List<PhoneColorOption>,
    val planSupport: Map<String, Int>,
    val planSupportNew: Map<String, Int>,
    val planSupportMnp: Map<String, Int>,
    val planSupportChange: Map<String, Int>,
    val additionalDiscount: Int,
    val promo: Boolean,
    val enabled: Boolean,
    val giftText: String,
)

data class PhoneSocialStats(
    val ratingAverage: Double = 0.0,
    val ratingCount: Int = 0,
    val recommendCount: Int = 0,
    val myRating: Int = 0,
    val myRecommended: Boolean = false,
)

data class ContactPhone(val title: String, val phone: String)

/** The store's phone lines; the first takes applications by SMS when the server refuses them. */
val ContactPhones = listOf(ContactPhone("RU Mobile", "+82-10-0000-0000"))

/** The catalog entry as the admin's override patches it; unset override fields keep the device's. */
internal fun PhoneDevice.withOverride(phoneOverride: PhoneOverride?): PhoneDevice {
    /**
     * Without an override the device is returned as is. With one, a null field keeps the device's
     * value, and the name and image URL also ignore blank strings. A gift text of "" is not null,
     * though, so it does replace the device's gift text.
     */
    if (phoneOverride == null) return this
    return copy(
        name = phoneOverride.publicName?.takeIf { it.isNotBlank() } ?: name,
        factoryPrice = phoneOverride.factoryPrice ?: factoryPrice,
        support = phoneOverride.support ?: support,
        principal = phoneOverride.principal ?: principal,
        imageUrl = phoneOverride.imageUrl?.takeIf { it.isNotBlank() } ?: imageUrl,
        colors = colors.map { c ->
            val image = phoneOverride.colorImages[c.value] ?: phoneOverride.colorImages[c.name]
            if (image.isNullOrBlank()) c else c.copy(imageUrl = image)
        },
        planSupport = planSupport + phoneOverride.planSupport,
        planSupportNew = planSupportNew + phoneOverride.planSupportNew,
        planSupportMnp = planSupportMnp + phoneOverride.planSupportMnp,
        planSupportChange = planSupportChange + phoneOverride.planSupportChange,
        additionalDiscount = phoneOverride.additionalDiscount ?: additionalDiscount,
        promo = phoneOverride.promo ?: promo,
        enabled = phoneOverride.enabled ?: enabled,
        giftText = phoneOverride.giftText ?: giftText,
    )
}

/** The store's catalog: the config's phones with their overrides, disabled ones left out. */
internal fun RuMobileConfig.catalog(): List<PhoneDevice> =
    customPhones.map { it.withOverride(phones[it.id]) }.filter { it.enabled }

/** Subsidy on this plan: the connection type's own table first, then the plan table, then the flat support. */
fun PhoneDevice.supportFor(plan: PhonePlan, connection: ConnectionOption): Int {
    // Only the table for the chosen connection type is consulted first.
    val byConnection = when (connection) {
        ConnectionOption.New -> planSupportNew
        ConnectionOption.Mnp -> planSupportMnp
        ConnectionOption.Change -> planSupportChange
    }
    // A present entry wins even when it is 0. Example: planSupportNew has no entry for "p1" and
    // planSupport["p1"] = 300000, so New on p1 gives 300000. If neither table has "p1", the flat
    // support is used.
    return byConnection[plan.id] ?: planSupport[plan.id] ?: support
}

/** The instalment principal: a set principal wins; else the factory price less support and discounts, never below 0. */
fun PhoneDevice.principalFor(plan: PhonePlan, connection: ConnectionOption, extraDiscount: Int = 0): Int =
    principal ?: (factoryPrice - supportFor(plan, connection) - additionalDiscount - extraDiscount).coerceAtLeast(0)

/** Monthly device payment over [months], rounded up to whole won. */
fun PhoneDevice.monthlyFor(plan: PhonePlan, connection: ConnectionOption, months: Int, extraDiscount: Int = 0): Int =
    ceil(principalFor(plan, connection, extraDiscount).toDouble() / months.coerceAtLeast(1)).toInt()

/**
 * "%,d" groups digits with the default locale's separator: 1234567 becomes "₩1,234,567" in an
 * English locale.
 */
fun formatWon(amount: Int): String = "₩" + "%,d".format(amount)

/**
 * A missing key gives an empty list, and blank entries are dropped, so ["a", "", "b"] yields [a,
 * b].
 */
private fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } } ?: emptyList()

/**
 * optInt gives 0 for a value that is not a number, so such an entry becomes a 0 subsidy rather
 * than being dropped.
 */
private fun JSONObject.intMap(key: String): Map<String, Int> =
    optJSONObject(key)?.let { o -> o.keys().asSequence().associateWith { o.optInt(it) } } ?: emptyMap()

/**
 * These helpers return null for an absent key or a JSON null, so an override can tell "not set"
 * apart from an explicit 0, false or empty text.
 */
private fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null
private fun JSONObject.boolOrNull(key: String): Boolean? = if (has(key) && !isNull(key)) optBoolean(key) else null
private fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/**
 * Array elements that are not objects are skipped.
 */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()

/**
 * enabled defaults to true when absent. principal stays null when absent or null, so principalFor
 * computes it from the price.
 */
internal fun phoneDeviceFrom(o: JSONObject) = PhoneDevice(
    id = o.optString("id"),
    name = o.optString("name"),
    brand = o.optString("brand"),
    factoryPrice = o.optInt("factory_price"),
    support = o.optInt("support"),
    principal = o.intOrNull("principal"),
    imageUrl = o.optString("image_url"),
    colors = o.objects("colors").map { PhoneColorOption(it.optString("name"), it.optString("value"), it.optString("image_url")) },
    planSupport = o.intMap("plan_support"),
    planSupportNew = o.intMap("plan_support_new"),
    planSupportMnp = o.intMap("plan_support_mnp"),
    planSupportChange = o.intMap("plan_support_change"),
    additionalDiscount = o.optInt("additional_discount"),
    promo = o.optBoolean("promo"),
    enabled = o.optBoolean("enabled", true),
    giftText = o.optString("gift_text"),
)

private fun JSONObject.putPlanSupport(any: Map<String, Int>, new: Map<String, Int>, mnp: Map<String, Int>, change: Map<String, Int>) =
    put("plan_support", JSONObject(any)).put("plan_support_new", JSONObject(new)).put("plan_support_mnp", JSONObject(mnp)).put("plan_support_change", JSONObject(change))

/**
 * An unset principal is written as JSON null, which intOrNull reads back as null.
 */
internal fun PhoneDevice.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("brand", brand)
    .put("factory_price", factoryPrice).put("support", support).put("principal", principal ?: JSONObject.NULL)
    .put("image_url", imageUrl)
    .put("colors", JSONArray(colors.map { JSONObject().put("name", it.name).put("value", it.value).put("image_url", it.imageUrl) }))
    .putPlanSupport(planSupport, planSupportNew, planSupportMnp, planSupportChange)
    .put("additional_discount", additionalDiscount).put("promo", promo).put("enabled", enabled).put("gift_text", giftText)

/**
 * Every scalar field uses the null-aware helpers, so fields missing from the JSON keep the
 * device's values in withOverride.
 */
internal fun phoneOverrideFrom(o: JSONObject) = PhoneOverride(
    publicName = o.stringOrNull("public_name"),
    factoryPrice = o.intOrNull("factory_price"),
    support = o.intOrNull("support"),
    principal = o.intOrNull("principal"),
    imageUrl = o.stringOrNull("image_url"),
    colorImages = o.optJSONObject("color_images")?.let { c -> c.keys().asSequence().associateWith { c.optString(it) } } ?: emptyMap(),
    planSupport = o.intMap("plan_support"),
    planSupportNew = o.intMap("plan_support_new"),
    planSupportMnp = o.intMap("plan_support_mnp"),
    planSupportChange = o.intMap("plan_support_change"),
    additionalDiscount = o.intOrNull("additional_discount"),
    promo = o.boolOrNull("promo"),
    enabled = o.boolOrNull("enabled"),
    giftText = o.stringOrNull("gift_text"),
)

/**
 * Each unset field is written as JSON null rather than omitted, and the parser reads either as
 * null.
 */
internal fun PhoneOverride.toJson(): JSONObject = JSONObject()
    .put("public_name", publicName ?: JSONObject.NULL).put("factory_price", factoryPrice ?: JSONObject.NULL)
    .put("support", support ?: JSONObject.NULL).put("principal", principal ?: JSONObject.NULL)
    .put("image_url", imageUrl ?: JSONObject.NULL).put("color_images", JSONObject(colorImages))
    .putPlanSupport(planSupport, planSupportNew, planSupportMnp, planSupportChange)
    .put("additional_discount", additionalDiscount ?: JSONObject.NULL).put("promo", promo ?: JSONObject.NULL)
    .put("enabled", enabled ?: JSONObject.NULL).put("gift_text", giftText ?: JSONObject.NULL)

/**
 * Missing keys fall back to empty strings, empty collections or 0, except default_term, which
 * defaults to 24 months.
 */
internal fun ruMobileConfigFrom(o: JSONObject) = RuMobileConfig(
    title = o.optString("title"),
    heroText = o.optString("hero_text"),
    firstPlanIds = o.strings("first_plan_ids"),
    afterPlanIds = o.strings("after_plan_ids"),
    operatorPlanIds = o.optJSONObject("operator_plan_ids")?.let { ops ->
        ops.keys().asSequence().associateWith { key ->
            val op = ops.optJSONObject(key) ?: JSONObject()
            // An operator without a title uses its key as the title. A non-object entry becomes
            // one with no plan ids.
            OperatorPlanIds(op.optString("title", key), op.strings("first_plan_ids"), op.strings("after_plan_ids"))
        }
    } ?: emptyMap(),
    defaultTerm = o.optInt("default_term", 24),
    tariffs = o.objects("tariffs").map { PhonePlan(it.optString("id"), it.optString("name"), it.optInt("price"), it.optString("details")) },
    services = o.objects("services").map { ServiceOption(it.optString("id"), it.optString("title"), it.optInt("price")) },
    gifts = o.objects("gifts").map { GiftOption(it.optString("id"), it.optString("title")) },
    notifications = o.objects("notifications").map { SiteNotification(it.optString("id"), it.optString("title"), it.optString("text")) },
    phones = o.optJSONObject("phones")?.let { p -> p.keys().asSequence().associateWith { phoneOverrideFrom(p.optJSONObject(it) ?: JSONObject()) } } ?: emptyMap(),
    customPhones = o.objects("custom_phones").map(::phoneDeviceFrom),
    additionalDiscount = o.optInt("additional_discount"),
    z8PreorderOpen = o.optBoolean("z8_preorder_open"),
    z8PreorderClosesAtMillis = o.optLong("z8_preorder_closes_at"),
)

internal fun RuMobileConfig.toJson(): JSONObject = JSONObject()
    .put("title", title).put("hero_text", heroText)
    .put("first_plan_ids", JSONArray(firstPlanIds)).put("after_plan_ids", JSONArray(afterPlanIds))
    .put("operator_plan_ids", JSONObject().also { ops ->
        operatorPlanIds.forEach { (key, op) ->
            ops.put(key, JSONObject().put("title", op.title).put("first_plan_ids", JSONArray(op.firstPlanIds)).put("after_plan_ids", JSONArray(op.afterPlanIds)))
        }
    })
    .put("default_term", defaultTerm)
    .put("tariffs", JSONArray(tariffs.map { JSONObject().put("id", it.id).put("name", it.name).put("price", it.price).put("details", it.details) }))
    .put("services", JSONArray(services.map { JSONObject().put("id", it.id).put("title", it.title).put("price", it.price) }))
    .put("gifts", JSONArray(gifts.map { JSONObject().put("id", it.id).put("title", it.title) }))
    .put("notifications", JSONArray(notifications.map { JSONObject().put("id", it.id).put("title", it.title).put("text", it.text) }))
    .put("phones", JSONObject().also { p -> phones.forEach { (id, o) -> p.put(id, o.toJson()) } })
    .put("custom_phones", JSONArray(customPhones.map { it.toJson() }))
    .put("additional_discount", additionalDiscount)
    .put("z8_preorder_open", z8PreorderOpen).put("z8_preorder_closes_at", z8PreorderClosesAtMillis)

internal suspend fun loadRuMobileConfig(): RuMobileConfig = ruMobileConfigFrom(RuMobilePublicApi.config())

/**
 * Non-object items are skipped. A service without "official" counts as official.
 */
internal fun repairCatalogFrom(items: JSONArray): List<RepairCatalogEntry> = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { o ->
    RepairCatalogEntry(
        id = o.optString("id"), brand = o.optString("brand"), category = o.optString("category"), series = o.optString("series"),
        model = o.optString("model"), modelCode = o.optString("model_code"), source = o.optString("source"),
        sourceUrl = o.optString("source_url"), keywords = o.optString("keywords"),
        services = o.objects("services").map {
            RepairPartPrice(it.optString("title"), it.optString("new_price"), it.optString("refurb_price"), it.optString("note"),
                it.optString("part_code"), it.optString("model_code"), it.optBoolean("official", true))
        },
    )
}

/**
 * Missing fields give zero counts, a 0.0 average and no rating or recommendation of the user's
 * own.
 */
private fun phoneSocialStatsFrom(o: JSONObject) = PhoneSocialStats(
    ratingAverage = o.optDouble("rating_average", 0.0),
    ratingCount = o.optInt("rating_count"),
    recommendCount = o.optInt("recommend_count"),
    myRating = o.optInt("my_rating"),
    myRecommended = o.optBoolean("my_recommended"),
)

/** The access token of a login or registration response; blank when the server gave none. */
fun ruAuthTokenFrom(json: JSONObject): String = json.optString("access_token").trim()

/** (display name, login) from a profile response, its "user" object if it has one; the login falls back to [fallbackLogin]. */
fun ruProfileFrom(json: JSONObject, fallbackLogin: String): Pair<String, String> {
    // The fields are read from the nested "user" object when there is one, otherwise from the top
    // level.
    val user = json.optJSONObject("user") ?: json
    // A blank display name falls back to "first last", trimmed, so a missing last name leaves no
    // trailing space. If both parts are blank, the name is empty.
    val name = user.optString("display_name").ifBlank { "${user.optString("first_name")} ${user.optString("last_name")}".trim() }
    // The login falls back to the phone and then to fallbackLogin.
    val login = user.optString("login").ifBlank { user.optString("phone") }.ifBlank { fallbackLogin }
    return name to login
}

/** Opens the SMS app with the application text addressed to [phone]. */
fun openApplicationSms(context: Context, body: String, phone: String) {
    // NEW_TASK lets a non-Activity context start the SMS app. runCatching swallows the failure
    // when no app handles the intent.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).putExtra("sms_body", body).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    runCatching { context.startActivity(intent) }
}

/** A picture from [url], or null when it cannot be fetched or decoded. */
suspend fun loadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    // A blank URL returns null without touching the network.
    if (url.isBlank()) return@withContext null
    runCatching {
        val conn = URL(AppSettings.serverUrl(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 25_000
        try {
            // A non-2xx status gives null, and so does a body that BitmapFactory cannot decode.
            // Any exception is turned into null by getOrNull.
            if (conn.responseCode !in 200..299) null else conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}

/** Fetches a new account-deletion captcha; the typed answer is cleared. */
suspend fun loadDeleteCaptcha(
    authToken: String,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    question: MutableState<String>,
    answer: MutableState<String>,
) {
    // Loading stays raised for the whole fetch. The finally block lowers it even when the request
    // throws.
    loading.value = true
    try {
        val captcha = RuStoreAuthApi.deleteCaptcha(authToken)
        captchaToken.value = captcha.optString("captcha_token")
        question.value = captcha.optString("question")
        answer.value = ""
    } catch (e: Exception) {
        // On failure the message is set, and the previous captcha token, question and answer are
        // left unchanged.
        message.value = e.message ?: "Не удалось загрузить проверку"
    } finally {
        loading.value = false
    }
}

private const val ruMobileBaseUrl = "https://ru-mobile.example"

object RuMobilePublicApi {
    suspend fun config(): JSONObject = ruRequest("GET", "$ruMobileBaseUrl/api/v1/public/config", null, null)

    internal suspend fun repairCatalog(): List<RepairCatalogEntry> =
        repairCatalogFrom(ruRequest("GET", "$ruMobileBaseUrl/api/v1/public/repair-catalog", null, null).optJSONArray("items") ?: JSONArray())

    /**
     * The device id and social key are percent-encoded, so characters such as '/' or '&' cannot
     * break the path or query.
     */
    suspend fun phoneSocial(deviceId: String, socialKey: String): PhoneSocialStats = phoneSocialStatsFrom(
        ruRequest("GET", "$ruMobileBaseUrl/api/v1/public/phones/${Uri.encode(deviceId)}/social?social_key=${Uri.encode(socialKey)}", null, null)
    )

    suspend fun submitPhoneSocial(deviceId: String, socialKey: String, rating: Int, recommended: Boolean): PhoneSocialStats {
        val body = JSONObject().put("social_key", socialKey).put("rating", rating).put("recommended", recommended)
        return phoneSocialStatsFrom(ruRequest("POST", "$ruMobileBaseUrl/api/v1/public/phones/${Uri.encode(deviceId)}/social", null, body))
    }

    /** The server's reply text on success; any failure comes back as a failed Result. */
    suspend fun submitConsultation(
        device: PhoneDevice,
        months: Int,
        firstPlan: PhonePlan,
        afterPlan: PhonePlan,
        gifts: List<String>,
        operator: OperatorOption,
        connection: ConnectionOption,
        color: PhoneColorOption,
        discount: ExtraDiscountSettings,
        withInternet: Boolean,
        name: String,
        phone: String,
        city: String,
        email: String,
        date: String,
        comment: String,
    ): Result<String> = runCatching {
        // The extra discount counts only when enabled, and is sent as 0 otherwise. The monthly
        // figure is computed here from the first plan, with that same discount, before it is sent.
        val body = JSONObject()
            .put("device_id", device.id).put("device_name", device.name).put("months", months)
            .put("first_plan_id", firstPlan.id).put("after_plan_id", afterPlan.id).put("gifts", JSONArray(gifts))
            .put("operator", operator.key).put("connection_type", connection.key).put("color", color.value)
            .put("extra_discount", if (discount.enabled) discount.amount else 0).put("with_internet", withInternet)
            .put("monthly_device", device.monthlyFor(firstPlan, connection, months, if (discount.enabled) discount.amount else 0))
            .put("name", name).put("phone", phone).put("city", city).put("email", email).put("date", date).put("comment", comment)
        // A blank or missing reply message is replaced by a default confirmation.
        ruRequest("POST", "$ruMobileBaseUrl/api/v1/public/consultations", null, body).optString("message").ifBlank { "Заявка отправлена" }
    }
}

object RuStoreAuthApi {
    private const val base = "$ruMobileBaseUrl/api/v1/auth"

    suspend fun login(login: String, password: String): JSONObject =
        ruRequest("POST", "$base/login", null, JSONObject().put("login", login).put("password", password))

    suspend fun captcha(): JSONObject = ruRequest("GET", "$base/captcha", null, null)

    suspend fun register(
        phone: String,
        email: String,
        firstName: String,
        lastName: String,
        password: String,
        passwordConfirm: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject {
        val body = JSONObject()
            .put("phone", phone).put("email", email).put("first_name", firstName).put("last_name", lastName)
            .put("password", password).put("password_confirm", passwordConfirm)
            .put("captcha_token", captchaToken).put("captcha_answer", captchaAnswer)
        return ruRequest("POST", "$base/register", null, body)
    }

    /**
     * Every call that passes a token sends it as a bearer header, through ruRequest.
     */
    suspend fun me(token: String): JSONObject = ruRequest("GET", "$base/me", token, null)

    suspend fun deleteCaptcha(token: String): JSONObject = ruRequest("GET", "$base/profile/delete/captcha", token, null)

    suspend fun deleteProfile(token: String, password: String, confirm: String, captchaToken: String, captchaAnswer: String): JSONObject {
        val body = JSONObject().put("password", password).put("confirmation", confirm)
            .put("captcha_token", captchaToken).put("captcha_answer", captchaAnswer)
        return ruRequest("POST", "$base/profile/delete", token, body)
    }
}

/** The admin side of the store config, with the admin hub's token. */
internal object RuMobileAdminApi {
    suspend fun config(token: String): RuMobileConfig =
        ruMobileConfigFrom(ruRequest("GET", "$ruMobileBaseUrl/api/v1/admin/config", token, null))

    /**
     * The returned config is parsed from the server's reply, not taken from the argument, so
     * callers see what the server stored.
     */
    suspend fun saveConfig(token: String, config: RuMobileConfig): RuMobileConfig =
        ruMobileConfigFrom(ruRequest("PUT", "$ruMobileBaseUrl/api/v1/admin/config", token, config.toJson()))
}

/** One JSON exchange; a non-2xx status throws with the server's "detail", else "HTTP <code>". */
private suspend fun ruRequest(method: String, url: String, token: String?, body: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
    val conn = (URL(AppSettings.serverUrl(url)).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        connectTimeout = 12_000
        readTimeout = 25_000
        setRequestProperty("Accept", "application/json")
        // No Authorization header is sent when the token is null or blank.
        if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
    }
    try {
        // The body is written before responseCode is read, because reading the status sends the
        // request.
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }
        val code = conn.responseCode
        // Non-2xx replies are read from errorStream, which can be null, so text becomes empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).readText() } ?: ""
        if (code !in 200..299) {
            // The server's "detail" is used when the error body is JSON and has one; otherwise the
            // message is "HTTP <code>", for example "HTTP 500".
            val message = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty().ifBlank { "HTTP $code" }
            throw IllegalStateException(message)
        }
        // An empty 2xx body becomes an empty object, so callers' opt lookups return their
        // defaults. A body that is not a JSON object throws.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    } finally {
        // The connection is released in every case, including after the thrown error.
        conn.disconnect()
    }
}
