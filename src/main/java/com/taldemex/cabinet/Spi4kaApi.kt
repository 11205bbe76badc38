/*
 * Wraps the cabinet HTTP API as suspend functions, each of which builds a JSON body or a query
 * string and hands it to one of a few private verb helpers. Most calls go through request, which
 * moves work onto Dispatchers.IO and parses the reply as a JSONObject. getArray and vpnConfig call
 * raw directly, because their replies are an array or plain text. raw opens an HttpURLConnection,
 * adds a Bearer header when a token is given, writes the body and turns non-2xx replies into
 * exceptions. Relative paths go to baseUrl, while the domain search, domain order and app-ads
 * calls pass absolute URLs on other hosts.
 */
package com.taldemex.cabinet

import android.net.Uri
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and functions and keeps no mutable fields between calls; each call opens
 * and closes its own connection.
 */
object Spi4kaApi {
    /**
     * Prefix for every relative path handed to raw; absolute URLs passed to raw skip it.
     */
    private const val baseUrl = "https://cabinet-api.example"
    /**
     * Tried first by publicDomainSearch and publicDomainOrder, before they retry the same path on
     * baseUrl.
     */
    private const val publicDomainBaseUrl = "https://domains-public.example"
    /**
     * Already includes the endpoint path, so publicAppAds appends only a query string.
     */
    private const val appAdsBaseUrl = "https://app-ads.example/api/v1/public/app-ads"

    suspend fun login(clientCode: String, password: String): JSONObject {
        val body = JSONObject().put("client_code", clientCode).put("password", password)
        // A null token means raw sends no Authorization header; the server's reply object is
        // returned unchanged.
        return post("/api/v1/cabinet/login", null, body)
    }

    /**
     * Passes an empty token, which raw treats like null, so the request carries no Authorization
     * header.
     */
    suspend fun registrationCaptcha(): JSONObject = get("/api/v1/cabinet/register/captcha", "")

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
        // All eight fields are always sent, even when blank; unlike updateProfile, nothing here is
        // turned into JSON null.
        val body = JSONObject()
            .put("phone", phone)
            .put("email", email)
            .put("first_name", firstName)
            .put("last_name", lastName)
            .put("password", password)
            .put("password_confirm", passwordConfirm)
            .put("captcha_token", captchaToken)
            .put("captcha_answer", captchaAnswer)
        return post("/api/v1/cabinet/register", null, body)
    }

    suspend fun verifyRegistration(email: String, code: String): JSONObject {
        val body = JSONObject().put("email", email).put("code", code)
        return post("/api/v1/cabinet/register/verify", null, body)
    }

    /**
     * Both the provider and the app id are percent-encoded with Uri.encode, so slashes or
     * ampersands in them stay inside their segment or parameter; no token is sent.
     */
    suspend fun socialAuthStart(provider: String): JSONObject =
        get("/api/v1/cabinet/social-auth/${Uri.encode(provider)}/start?return_to=app&app=${Uri.encode(cabinetSocialAuthAppId())}", "")

    suspend fun me(token: String): JSONObject = get("/api/v1/cabinet/me", token)

    suspend fun tvAccess(token: String): JSONObject = get("/api/v1/cabinet/tv/access", token)

    /**
     * Passes an absolute URL, so raw does not prefix baseUrl. It sends no token and uses 8 s
     * connect and 12 s read timeouts instead of the 12 s and 25 s defaults.
     */
    suspend fun publicAppAds(placement: String): JSONObject =
        request(
            "GET",
            "$appAdsBaseUrl?placement=${Uri.encode(placement)}",
            token = null,
            body = null,
            connectTimeoutMs = 8_000,
            readTimeoutMs = 12_000,
        )

    suspend fun expenses(token: String): JSONObject = get("/api/v1/cabinet/expenses", token)

    /**
     * The only endpoint here whose reply is a top-level JSON array, so it goes through getArray
     * instead of get.
     */
    suspend fun serviceTypes(token: String): JSONArray = getArray("/api/v1/cabinet/service-types", token)

    suspend fun updateProfile(
        token: String,
        displayName: String,
        fullName: String,
        phone: String,
        email: String,
        displayNameColor: String,
        displayNameFont: String,
        companyName: String,
        companyNameColor: String,
        companyNameFont: String,
        companyProfileType: String,
        representedCompanyName: String,
        companyPosition: String,
        profileFrameColor: String,
        profileFrameStyle: String,
        showcaseColor: String,
        showcaseEffect: String,
        showcaseStyleJson: String,
    ): JSONObject {
        // Blank strings become explicit JSON null, so the key is sent with null rather than an
        // empty string; for example, displayName "  " sends "display_name": null. fullName is
        // always sent as given, and a blank companyProfileType falls back to "company".
        val body = JSONObject()
            .put("display_name", displayName.ifBlank { JSONObject.NULL })
            .put("full_name", fullName)
            .put("phone", phone.ifBlank { JSONObject.NULL })
            .put("email", email.ifBlank { JSONObject.NULL })
            .put("display_name_color", displayNameColor.ifBlank { JSONObject.NULL })
            .put("display_name_font", displayNameFont.ifBlank { JSONObject.NULL })
            .put("company_name", companyName.ifBlank { JSONObject.NULL })
            .put("company_name_color", companyNameColor.ifBlank { JSONObject.NULL })
            .put("company_name_font", companyNameFont.ifBlank { JSONObject.NULL })
            .put("company_profile_type", companyProfileType.ifBlank { "company" })
            .put("represented_company_name", representedCompanyName.ifBlank { JSONObject.NULL })
            .put("company_position", companyPosition.ifBlank { JSONObject.NULL })
            .put("profile_frame_color", profileFrameColor.ifBlank { JSONObject.NULL })
            .put("profile_frame_style", profileFrameStyle.ifBlank { JSONObject.NULL })
            .put("showcase_color", showcaseColor.ifBlank { JSONObject.NULL })
            .put("showcase_effect", showcaseEffect.ifBlank { JSONObject.NULL })
            .put("showcase_style_json", showcaseStyleJson.ifBlank { JSONObject.NULL })
        // Every key is present in this PATCH body, so a caller that passes a blank for a field it
        // did not mean to change sends null for it.
        return patch("/api/v1/cabinet/profile", token, body)
    }

    suspend fun adFeed(token: String, category: String? = null, query: String = ""): JSONObject {
        val params = mutableListOf<String>()
        // A null or blank category is left out rather than sent empty.
        if (!category.isNullOrBlank()) {
            params.add("category=${Uri.encode(category)}")
        }
        if (query.isNotBlank()) {
            params.add("q=${Uri.encode(query)}")
        }
        // Worked example: category "cars" with query "" gives "?category=cars"; both blank gives
        // no "?" at all; both set gives "?category=cars&q=..." with each value percent-encoded.
        val qs = if (params.isEmpty()) "" else "?" + params.joinToString("&")
        return get("/api/v1/cabinet/ad/feed$qs", token)
    }

    suspend fun adChat(token: String): JSONObject = get("/api/v1/cabinet/ad/chat", token)

    suspend fun adChatSend(token: String, body: String): JSONObject {
        val payload = JSONObject().put("body", body)
        return post("/api/v1/cabinet/ad/chat", token, payload)
    }

    /**
     * The Int id is written into the path as a plain decimal number, with no body and no encoding
     * needed.
     */
    suspend fun adChatDelete(token: String, messageId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/chat/$messageId", token)
    }

    suspend fun adPolls(token: String): JSONObject = get("/api/v1/cabinet/ad/polls", token)

    suspend fun createAdPoll(token: String, question: String, options: List<String>): JSONObject {
        // JSONArray(options) turns the list into a JSON array in list order; an empty list sends
        // [].
        val payload = JSONObject()
            .put("question", question)
            .put("options", JSONArray(options))
        return post("/api/v1/cabinet/ad/polls", token, payload)
    }

    /**
     * The poll id goes into the path and the chosen option id into the body.
     */
    suspend fun voteAdPoll(token: String, pollId: Int, optionId: Int): JSONObject {
        val payload = JSONObject().put("option_id", optionId)
        return post("/api/v1/cabinet/ad/polls/$pollId/vote", token, payload)
    }

    suspend fun deleteAdPoll(token: String, pollId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/polls/$pollId", token)
    }

    suspend fun createAdPublication(
        token: String,
        title: String,
        category: String,
        priceKrw: Int,
        description: String,
        phone: String,
        addressText: String,
        mapQuery: String,
        titleEffect: String,
        categoryEffect: String,
        titleFont: String,
        descriptionFont: String,
        inlineFont: String,
        titleColor: String,
        categoryColor: String,
        descriptionColor: String,
        containerColor: String,
        containerAlpha: Int,
        containerEffect: String,
        inlineTarget: String,
        inlineEffect: String,
        inlineColor: String,
    ): JSONObject {
        // Built key for key like the payload in updateAdPublication, so a key added to one is not
        // sent by the other. Only the phone, address, map query and inline target turn blank into
        // JSON null; the style strings are sent even when blank.
        val payload = JSONObject()
            .put("title", title)
            .put("category", category)
            .put("price_krw", priceKrw)
            .put("description", description)
            .put("contact_phone", phone.ifBlank { JSONObject.NULL })
            .put("address_text", addressText.ifBlank { JSONObject.NULL })
            .put("map_query", mapQuery.ifBlank { JSONObject.NULL })
            .put("title_effect", titleEffect)
            .put("category_effect", categoryEffect)
            .put("title_font", titleFont)
            .put("description_font", descriptionFont)
            .put("inline_font", inlineFont)
            .put("title_color", titleColor)
            .put("category_color", categoryColor)
            .put("description_color", descriptionColor)
            .put("container_color", containerColor)
            .put("container_alpha", containerAlpha)
            .put("container_effect", containerEffect)
            .put("inline_target", inlineTarget.ifBlank { JSONObject.NULL })
            .put("inline_effect", inlineEffect)
            .put("inline_color", inlineColor)
        return post("/api/v1/cabinet/ad/publications", token, payload)
    }

    suspend fun updateAdPublication(
        token: String,
        publicationId: Int,
        title: String,
        category: String,
        priceKrw: Int,
        description: String,
        phone: String,
        addressText: String,
        mapQuery: String,
        titleEffect: String,
        categoryEffect: String,
        titleFont: String,
        descriptionFont: String,
        inlineFont: String,
        titleColor: String,
        categoryColor: String,
        descriptionColor: String,
        containerColor: String,
        containerAlpha: Int,
        containerEffect: String,
        inlineTarget: String,
        inlineEffect: String,
        inlineColor: String,
    ): JSONObject {
        // Same keys and the same blank-to-null rules as createAdPublication, sent as PATCH to the
        // publication's own path.
        val payload = JSONObject()
            .put("title", title)
            .put("category", category)
            .put("price_krw", priceKrw)
            .put("description", description)
            .put("contact_phone", phone.ifBlank { JSONObject.NULL })
            .put("address_text", addressText.ifBlank { JSONObject.NULL })
            .put("map_query", mapQuery.ifBlank { JSONObject.NULL })
            .put("title_effect", titleEffect)
            .put("category_effect", categoryEffect)
            .put("title_font", titleFont)
            .put("description_font", descriptionFont)
            .put("inline_font", inlineFont)
            .put("title_color", titleColor)
            .put("category_color", categoryColor)
            .put("description_color", descriptionColor)
            .put("container_color", containerColor)
            .put("container_alpha", containerAlpha)
            .put("container_effect", containerEffect)
            .put("inline_target", inlineTarget.ifBlank { JSONObject.NULL })
            .put("inline_effect", inlineEffect)
            .put("inline_color", inlineColor)
        return patch("/api/v1/cabinet/ad/publications/$publicationId", token, payload)
    }

    suspend fun deleteAdPublication(token: String, publicationId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/publications/$publicationId", token)
    }

    suspend fun pinAdPublication(token: String, publicationId: Int, pinned: Boolean): JSONObject {
        val payload = JSONObject().put("is_pinned", pinned)
        // Uses the same PATCH path as updateAdPublication, but the body holds only is_pinned and
        // leaves every other key out.
        return patch("/api/v1/cabinet/ad/publications/$publicationId", token, payload)
    }

    suspend fun adComment(
        token: String,
        publicationId: Int,
        body: String,
        parentCommentId: Int? = null,
    ): JSONObject {
        val payload = JSONObject()
            .put("body", body)
        // Null, zero and negative ids all give a top-level comment: the key is left out rather
        // than sent as 0.
        if (parentCommentId != null && parentCommentId > 0) {
            payload.put("parent_comment_id", parentCommentId)
        }
        return post("/api/v1/cabinet/ad/publications/$publicationId/comments", token, payload)
    }

    suspend fun updateAdComment(token: String, commentId: Int, body: String): JSONObject {
        val payload = JSONObject().put("body", body)
        return patch("/api/v1/cabinet/ad/comments/$commentId", token, payload)
    }

    suspend fun deleteAdComment(token: String, commentId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/comments/$commentId", token)
    }

    suspend fun adCommentReaction(token: String, commentId: Int, value: String): JSONObject {
        val payload = JSONObject().put("value", value)
        // value is passed through as given; no set of allowed values is checked here.
        return post("/api/v1/cabinet/ad/comments/$commentId/reaction", token, payload)
    }

    suspend fun adPostReaction(
        token: String,
        publicationId: Int,
        value: String,
    ): JSONObject {
        val payload = JSONObject().put("value", value)
        return post("/api/v1/cabinet/ad/publications/$publicationId/reaction", token, payload)
    }

    suspend fun adPostRecommendation(token: String, publicationId: Int, value: String): JSONObject {
        val payload = JSONObject().put("value", value)
        return post("/api/v1/cabinet/ad/publications/$publicationId/recommendation", token, payload)
    }

    suspend fun adRate(token: String, publicationId: Int, rating: Int): JSONObject {
        val payload = JSONObject().put("rating", rating)
        return post("/api/v1/cabinet/ad/publications/$publicationId/rating", token, payload)
    }

    suspend fun adTrust(token: String, targetClientId: Int, ratingPercent: Int): JSONObject {
        val payload = JSONObject().put("rating_percent", ratingPercent)
        // No range is enforced on ratingPercent, so a value such as 150 is sent unchanged.
        return post("/api/v1/cabinet/ad/profiles/$targetClientId/trust", token, payload)
    }

    suspend fun adFriends(token: String): JSONObject = get("/api/v1/cabinet/ad/friends", token)

    suspend fun addAdFriend(token: String, targetClientId: Int): JSONObject {
        // Sends an empty JSON object rather than no body, so raw still sets Content-Type and
        // writes "{}".
        return post("/api/v1/cabinet/ad/friends/$targetClientId", token, JSONObject())
    }

    suspend fun patchAdFriend(token: String, friendshipId: Int, status: String): JSONObject {
        val payload = JSONObject().put("status", status)
        // status is passed through unchecked; friendshipId identifies the friendship record, not
        // the other client.
        return patch("/api/v1/cabinet/ad/friends/$friendshipId", token, payload)
    }

    suspend fun deleteAdFriend(token: String, friendshipId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/friends/$friendshipId", token)
    }

    suspend fun directThreads(token: String): JSONObject =
        get("/api/v1/cabinet/ad/messages/threads", token)

    suspend fun directMessages(token: String, targetClientId: Int): JSONObject =
        get("/api/v1/cabinet/ad/messages/$targetClientId", token)

    suspend fun sendDirectMessage(token: String, targetClientId: Int, body: String): JSONObject {
        val payload = JSONObject()
            .put("body", body)
        return post("/api/v1/cabinet/ad/messages/$targetClientId", token, payload)
    }

    suspend fun deleteDirectMessage(token: String, messageId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/messages/$messageId", token)
    }

    suspend fun saveSocialLink(token: String, platform: String, url: String): JSONObject {
        // label is always the platform string itself, and platform is also the last path segment.
        val payload = JSONObject()
            .put("platform", platform)
            .put("url", url)
            .put("label", platform)
        // PUT to a per-platform path, so saving twice for the same platform addresses the same
        // resource.
        return put("/api/v1/cabinet/ad/social-links/$platform", token, payload)
    }

    suspend fun deleteSocialLink(token: String, platform: String): JSONObject {
        return delete("/api/v1/cabinet/ad/social-links/$platform", token)
    }

    suspend fun createShortLink(
        token: String,
        slug: String,
        targetUrl: String,
        domainName: String = "",
    ): JSONObject {
        val payload = JSONObject()
            .put("slug", slug)
            .put("target_url", targetUrl)
        // domain_name is left out when blank; otherwise it is passed through
        // workshopNormalizeDomain before being sent.
        if (domainName.isNotBlank()) {
            payload.put("domain_name", workshopNormalizeDomain(domainName))
        }
        return post("/api/v1/cabinet/ad/short-links", token, payload)
    }

    suspend fun updateShortLink(
        token: String,
        linkId: Int,
        slug: String,
        targetUrl: String,
        domainName: String = "",
    ): JSONObject {
        val payload = JSONObject()
            .put("slug", slug)
            .put("target_url", targetUrl)
        // Same rule as createShortLink: a blank domainName leaves the key out of the PATCH body.
        if (domainName.isNotBlank()) {
            payload.put("domain_name", workshopNormalizeDomain(domainName))
        }
        return patch("/api/v1/cabinet/ad/short-links/$linkId", token, payload)
    }

    suspend fun deleteShortLink(token: String, linkId: Int): JSONObject {
        return delete("/api/v1/cabinet/ad/short-links/$linkId", token)
    }

    suspend fun enableFinanceConsent(token: String): JSONObject =
        post("/api/v1/cabinet/finance-consent", token, JSONObject())

    suspend fun disableFinanceConsent(token: String, password: String): JSONObject {
        val payload = JSONObject().put("password", password)
        // Calls request directly because the delete helper never sends a body, and this DELETE
        // must carry the password.
        return request("DELETE", "/api/v1/cabinet/finance-consent", token, payload)
    }

    suspend fun serviceRequest(
        token: String,
        serviceType: String,
        message: String,
        payloadText: String = "",
        identityCardNumber: String = "",
    ): JSONObject {
        val body = JSONObject()
            .put("service_type", serviceType)
            .put("message", message)
            .put("payload_text", payloadText)
        // identity_card_number is added only when non-blank, while payload_text is always sent,
        // even when empty.
        if (identityCardNumber.isNotBlank()) {
            body.put("identity_card_number", identityCardNumber)
        }
        return post("/api/v1/cabinet/service-requests", token, body)
    }

    suspend fun cabinetDomains(token: String): JSONObject =
        get("/api/v1/cabinet/domains", token)

    /**
     * source_path and path carry the same value, as do target_url and target; enabled is always
     * true and the title and description default to empty strings.
     */
    suspend fun cabinetDomainRedirect(
        token: String,
        serviceId: Int,
        sourcePath: String,
        targetUrl: String,
        title: String = "",
        description: String = "",
    ): JSONObject =
        post(
            "/api/v1/cabinet/domains/$serviceId/redirects",
            token,
            JSONObject()
                .put("source_path", sourcePath)
                .put("target_url", targetUrl)
                .put("path", sourcePath)
                .put("target", targetUrl)
                .put("title", title)
                .put("description", description)
                .put("enabled", true),
        )

    /**
     * Same duplicated keys as cabinetDomainRedirect, and enabled is again sent as true, so saving
     * an edit also sends enabled true.
     */
    suspend fun updateCabinetDomainRedirect(
        token: String,
        serviceId: Int,
        redirectId: String,
        sourcePath: String,
        targetUrl: String,
        title: String = "",
        description: String = "",
    ): JSONObject =
        patch(
            "/api/v1/cabinet/domains/$serviceId/redirects/$redirectId",
            token,
            JSONObject()
                .put("source_path", sourcePath)
                .put("target_url", targetUrl)
                .put("path", sourcePath)
                .put("target", targetUrl)
                .put("title", title)
                .put("description", description)
                .put("enabled", true),
        )

    suspend fun deleteCabinetDomainRedirect(token: String, serviceId: Int, redirectId: String): JSONObject =
        delete("/api/v1/cabinet/domains/$serviceId/redirects/$redirectId", token)

    suspend fun deleteServiceRequest(token: String, requestId: Int): JSONObject =
        delete("/api/v1/cabinet/service-requests/$requestId", token)

    suspend fun cinemaCode(token: String, code: String): JSONObject {
        // note is always sent as an empty string; callers cannot set it through this function.
        val body = JSONObject().put("code", code).put("note", "")
        return post("/api/v1/cabinet/cinema-code", token, body)
    }

    suspend fun password(token: String, oldPassword: String, newPassword: String): JSONObject {
        val body = JSONObject()
            .put("old_password", oldPassword)
            .put("new_password", newPassword)
        // Both passwords go in the JSON body, which raw writes as UTF-8.
        return post("/api/v1/cabinet/password", token, body)
    }

    suspend fun profileDeleteCaptcha(token: String): JSONObject =
        get("/api/v1/cabinet/profile/delete/captcha", token)

    suspend fun deleteProfile(
        token: String,
        password: String,
        confirmation: String,
        captchaToken: String,
        captchaAnswer: String,
    ): JSONObject {
        val body = JSONObject()
            .put("password", password)
            .put("confirmation", confirmation)
            .put("captcha_token", captchaToken)
            .put("captcha_answer", captchaAnswer)
        // All four fields are sent as given, with no blank-to-null conversion.
        return post("/api/v1/cabinet/profile/delete", token, body)
    }

    suspend fun expenseCategory(token: String, title: String, color: String): JSONObject {
        val body = JSONObject().put("name", title).put("color", color)
        return post("/api/v1/cabinet/expense-categories", token, body)
    }

    suspend fun expenseEntry(
        token: String,
        categoryId: Int?,
        amount: Int,
        date: String,
        note: String,
    ): JSONObject {
        val body = JSONObject()
            .put("amount_krw", amount)
            .put("spent_on", date)
            .put("note", note)
        // A null, zero or negative categoryId leaves category_id out; for example, categoryId 0
        // sends only amount_krw, spent_on and note.
        if (categoryId != null && categoryId > 0) {
            body.put("category_id", categoryId)
        }
        return post("/api/v1/cabinet/expenses", token, body)
    }

    suspend fun updateExpenseEntry(
        token: String,
        entryId: Int,
        categoryId: Int?,
        amount: Int,
        date: String,
        note: String,
    ): JSONObject {
        val body = JSONObject()
            .put("amount_krw", amount)
            .put("spent_on", date)
            .put("note", note)
            .put("category_id", categoryId ?: JSONObject.NULL)
        return patch("/api/v1/cabinet/expenses/$entryId", token, body)
    }

    suspend fun deleteExpenseEntry(token: String, entryId: Int): JSONObject {
        return delete("/api/v1/cabinet/expenses/$entryId", token)
    }

    suspend fun deleteExpenseCategory(token: String, categoryId: Int): JSONObject {
        return delete("/api/v1/cabinet/expense-categories/$categoryId", token)
    }

    suspend fun savingsGoal(token: String, title: String, target: Int, type: String, color: String): JSONObject {
        val body = JSONObject()
            .put("title", title)
            .put("target_krw", target)
            .put("goal_type", type)
            .put("color", color)
        return post("/api/v1/cabinet/savings/goals", token, body)
    }

    suspend fun savingsEntry(token: String, goalId: Int, amount: Int, date: String, note: String): JSONObject {
        val body = JSONObject()
            .put("goal_id", goalId)
            .put("amount_krw", amount)
            .put("saved_on", date)
            .put("note", note)
        return post("/api/v1/cabinet/savings/entries", token, body)
    }

    suspend fun shareCalendar(token: String, lookup: String): JSONObject {
        val body = JSONObject().put("lookup", lookup)
        return post("/api/v1/cabinet/expenses/share", token, body)
    }

    suspend fun nfcWait(token: String): JSONObject {
        // Empty object body, so the POST still writes "{}" with a JSON Content-Type.
        return post("/api/v1/cabinet/expenses/nfc/wait", token, JSONObject())
    }

    suspend fun playerQr(token: String, code: String): JSONObject {
        return post("/api/v1/cabinet/player-qr/authorize", token, JSONObject().put("code", code))
    }

    suspend fun playerSettings(token: String, settings: JSONObject): JSONObject {
        // The caller's settings object is nested under a single "settings" key rather than merged
        // into the top-level body.
        return patch("/api/v1/cabinet/player-settings", token, JSONObject().put("settings", settings))
    }

    suspend fun playerRemoteAuto(token: String): JSONObject {
        return post("/api/v1/cabinet/player-remote/phone/auto", token, JSONObject())
    }

    suspend fun playerRemoteState(token: String, remoteId: String): JSONObject {
        // remoteId is percent-encoded, so any character in it stays within one path segment.
        return get("/api/v1/cabinet/player-remote/tv/${Uri.encode(remoteId)}/state", token)
    }

    suspend fun playerRemoteCommand(
        token: String,
        remoteId: String,
        action: String,
        targetId: String,
        targetType: String,
        title: String,
        phrase: String,
        points: JSONArray,
    ): JSONObject {
        val body = JSONObject()
            .put("action", action)
            .put("target_id", targetId)
            .put("target_type", targetType)
            .put("title", title)
            .put("phrase", phrase)
            .put("points", points)
        // postFast caps connect at 3.5 s and read at 4.5 s, so a slow server fails quickly instead
        // of waiting the 12 s and 25 s defaults.
        return postFast("/api/v1/cabinet/player-remote/tv/${Uri.encode(remoteId)}/command", token, body)
    }

    suspend fun playerRemoteMacro(token: String, remoteId: String, macro: JSONObject): JSONObject =
        postFast("/api/v1/cabinet/player-remote/tv/${Uri.encode(remoteId)}/macros", token, macro)

    suspend fun vpnSecurityMode(token: String, securityMode: String): JSONObject =
        patch("/api/v1/cabinet/vpn/security-mode", token, JSONObject().put("security_mode", securityMode))

    /**
     * Returns the reply as text rather than JSON, with Accept also listing plain text and binary
     * types. The withContext is needed because raw blocks and is not wrapped by request on this
     * path.
     */
    suspend fun vpnConfig(token: String): String = withContext(Dispatchers.IO) {
        raw("GET", "/api/v1/cabinet/vpn/config", token, null, accept = "text/plain, application/octet-stream, */*")
    }

    suspend fun profileGuardState(token: String): JSONObject =
        get("/api/v1/cabinet/profile-guard", token)

    suspend fun updateProfileGuard(token: String, body: JSONObject): JSONObject =
        put("/api/v1/cabinet/profile-guard", token, body)

    suspend fun profileGuardConnectUrl(token: String, provider: String): JSONObject =
        get("/api/v1/cabinet/profile-guard/connect/${Uri.encode(provider)}", token)

    suspend fun profileGuardDisconnect(token: String, provider: String): JSONObject =
        delete("/api/v1/cabinet/profile-guard/connect/${Uri.encode(provider)}", token)

    suspend fun profileGuardReport(token: String, body: JSONObject): JSONObject =
        post("/api/v1/cabinet/profile-guard/reports", token, body)

    suspend fun profileGuardGmailSync(token: String, maxResults: Int = 10): JSONObject {
        // The Gmail-style search query, limited to the last seven days outside spam, and the
        // auto_spam flag are fixed. Only maxResults comes from the caller, and it is not
        // range-checked here.
        val body = JSONObject()
            .put("query", "newer_than:7d -in:spam")
            .put("max_results", maxResults)
            .put("auto_spam", true)
        return post("/api/v1/cabinet/profile-guard/gmail/sync", token, body)
    }

    suspend fun publicDomainSearch(
        query: String,
        limit: Int,
        contactPrivacy: Boolean,
        bonusCode: String,
        termYears: Int,
        paymentMethod: String,
        priceProfile: String,
        currency: String,
    ): JSONObject {
        // limit is clamped to 1..24 and termYears to 1..10, so limit 50 becomes 24 and termYears 0
        // becomes 1. A blank paymentMethod becomes "direct", and the price profile and currency go
        // through workshopPriceProfileKey and workshopCurrencyKey before encoding.
        val params = mutableListOf(
            "q=${Uri.encode(query)}",
            "limit=${limit.coerceIn(1, 24)}",
            "term_years=${termYears.coerceIn(1, 10)}",
            "payment_method=${Uri.encode(paymentMethod.ifBlank { "direct" })}",
            "price_profile=${Uri.encode(workshopPriceProfileKey(priceProfile))}",
            "currency=${Uri.encode(workshopCurrencyKey(currency))}",
        )
        // Optional flags are added only when set, so false privacy and a blank bonus code add no
        // parameter.
        if (contactPrivacy) params.add("contact_privacy=true")
        if (bonusCode.isNotBlank()) params.add("bonus_code=${Uri.encode(bonusCode)}")
        // The same path is reused for both hosts; only the host prefix changes.
        val path = "/api/v1/public/domain-search?" + params.joinToString("&")
        // Tries the public domain host first and falls back to the main API host.
        val firstError = try {
            // A successful return leaves the function at once; the try expression yields a value
            // only when this call throws.
            return request("GET", "$publicDomainBaseUrl$path", null, null)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown at once, so it is not mistaken for a failed host
            // and retried.
            if (e is CancellationException) throw e
            // Any other failure, including an HTTP error reply turned into an exception by raw, is
            // kept and the second host is tried.
            e
        }
        try {
            // The second attempt goes to baseUrl, still without a token.
            return request("GET", "$baseUrl$path", null, null)
        } catch (secondError: Exception) {
            if (secondError is CancellationException) throw secondError
            val firstMessage = firstError.message.orEmpty()
            val secondMessage = secondError.message.orEmpty()
            // Messages are joined with ": " after blanks and duplicates are dropped; for example,
            // "HTTP 502" from both hosts gives the lead phrase followed by ": HTTP 502" once.
            val details = listOf(
                "поиск доменов недоступен",
                firstMessage,
                secondMessage,
            ).filter { it.isNotBlank() }.distinct().joinToString(": ")
            // The two original exceptions are not attached as causes, so only their messages reach
            // the caller.
            throw IllegalStateException(details)
        }
    }

    /**
     * Same two-host order as publicDomainSearch: the public domain host first, then baseUrl with
     * the same body, but only when the first host could not be reached, so an order that it may
     * have taken is not sent twice. Both failure messages are folded into one
     * IllegalStateException.
     */
    suspend fun publicDomainOrder(body: JSONObject): JSONObject {
        // Only a refused connection or an unknown host falls through to the retry. An HTTP error
        // reply, a SocketTimeoutException or a JSON parse error is rethrown unchanged.
        val first = try {
            return request("POST", "$publicDomainBaseUrl/api/v1/public/domain-orders", null, body)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (e !is java.net.ConnectException && e !is java.net.UnknownHostException) throw e
            e
        }
        try {
            // The same body object is serialized again for the second host and is not changed
            // between the two attempts.
            return request("POST", "$baseUrl/api/v1/public/domain-orders", null, body)
        } catch (second: Exception) {
            if (second is CancellationException) throw second
            val firstMessage = first.message.orEmpty()
            val secondMessage = second.message.orEmpty()
            // The lead phrase and both messages are joined exactly as in publicDomainSearch, after
            // blanks and duplicates are dropped.
            val details = listOf(
                "заявка на домен недоступна",
                firstMessage,
                secondMessage,
            ).filter { it.isNotBlank() }.distinct().joinToString(": ")
            throw IllegalStateException(details)
        }
    }

    /**
     * Uses the default timeouts; an empty token string sends no Authorization header.
     */
    private suspend fun get(path: String, token: String): JSONObject = request("GET", path, token, null)
    /**
     * Reads raw text so the reply can be a top-level array. A blank body yields an empty array
     * instead of a parse error, while a non-array body throws JSONException.
     */
    private suspend fun getArray(path: String, token: String): JSONArray = withContext(Dispatchers.IO) {
        val text = raw("GET", path, token, null, accept = "application/json")
        JSONArray(text.ifBlank { "[]" })
    }
    /**
     * Only post and postFast accept a null token; put, patch and delete take a String, though an
     * empty one still leaves the header out.
     */
    private suspend fun post(path: String, token: String?, body: JSONObject): JSONObject = request("POST", path, token, body)
    private suspend fun postFast(path: String, token: String?, body: JSONObject): JSONObject =
        request("POST", path, token, body, connectTimeoutMs = 3_500, readTimeoutMs = 4_500)
    private suspend fun put(path: String, token: String, body: JSONObject): JSONObject = request("PUT", path, token, body)
    private suspend fun patch(path: String, token: String, body: JSONObject): JSONObject = request("PATCH", path, token, body)
    private suspend fun delete(path: String, token: String): JSONObject = request("DELETE", path, token, null)

    private suspend fun request(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 25_000,
    ): JSONObject = withContext(Dispatchers.IO) {
        // raw blocks on the socket, so it runs on Dispatchers.IO and callers may invoke these
        // functions from any dispatcher.
        val text = raw(method, path, token, body, connectTimeoutMs = connectTimeoutMs, readTimeoutMs = readTimeoutMs)
        // A blank reply, such as a 204, becomes an empty JSONObject. Any non-blank text that is
        // not a JSON object, such as an array, makes the constructor throw.
        if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /**
     * Blocking call; request, getArray and vpnConfig each run it inside
     * withContext(Dispatchers.IO).
     */
    private fun raw(
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        accept: String = "application/json",
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 25_000,
    ): String {
        val endpoint = if (path.startsWith("http://", ignoreCase = true) || path.startsWith("https://", ignoreCase = true)) {
            path
        } else {
            "$baseUrl$path"
        }
        // Every endpoint, absolute or relative, passes through AppSettings.serverUrl before the
        // URL is built.
        val url = URL(AppSettings.serverUrl(endpoint))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            // Accept defaults to "application/json"; only getArray and vpnConfig pass it
            // explicitly.
            setRequestProperty("Accept", accept)
        }
        // Content-Type is set only when a body exists, so GET and body-less DELETE requests carry
        // none.
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Null and blank tokens both skip the header, which is how the public and registration
        // calls stay without authorization.
        if (!token.isNullOrBlank()) {
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        conn.doInput = true
        if (body != null) {
            // doOutput must be set before outputStream is requested. use closes the writer and
            // stream, so the whole body is written before responseCode is read.
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body.toString())
            }
        }
        // Reading responseCode sends the request if needed and waits for the status line.
        // Connection failures surface here or at outputStream as IOException and propagate to the
        // caller.
        val code = conn.responseCode
        // errorStream can be null when an error reply has no body, and the read below then falls
        // back to an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).use { reader -> reader.readText() } } ?: ""
        // Runs only after the body has been read fully into text.
        conn.disconnect()
        if (code !in 200..299) {
            // Takes the server's "detail" field when the body is a JSON object with one. An empty
            // or non-JSON body makes runCatching yield null, so a 500 reply, for example, becomes
            // "HTTP 500".
            val message = runCatching { JSONObject(text).optString("detail") }.getOrNull().orEmpty().ifBlank {
                "HTTP $code"
            }
            // 401 and 403 get their own exception type that carries the status code, so callers
            // can tell an auth failure from other errors.
            if (code == 401 || code == 403) {
                throw ApiAuthException(code, message)
            }
            // Every other non-2xx status ends here, including any 3xx the connection did not
            // follow itself.
            throw IllegalStateException(message)
        }
        // The raw body text of a 2xx reply, possibly empty; parsing is left to the caller.
        return text
    }
}
