package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The app links a provider's sign-in page sends back to the app (ACTION_VIEW, any host):
 * - /app/auth/social?token=T (the cabinet's social sign-in),
 * - /app/ru-mobile/auth?token=T (the RU Mobile store's social sign-in),
 * - /app/def/oauth?provider=P&status=S (the profile guard's provider connection).
 * Each returns true when the intent was its own and it stored the result.
 */
private fun authReturnUri(intent: Intent, pathPrefix: String): Uri? {
    if (intent.action != Intent.ACTION_VIEW) return null
    val uri = intent.data ?: return null
    return uri.takeIf { it.path.orEmpty().startsWith(pathPrefix) }
}

private fun storeReturnedToken(context: Context, prefsName: String, uri: Uri): Boolean {
    val token = (uri.getQueryParameter("token") ?: uri.getQueryParameter("access_token")).orEmpty().trim()
    if (token.isBlank()) return false
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("token", token).apply()
    return true
}

fun myGksStoreSocialAuthReturn(activity: Activity, intent: Intent): Boolean {
    val uri = authReturnUri(intent, "/app/auth/social") ?: return false
    // The cabinet's session prefs; the last session's caches go with the new token. CabinetApp
    // takes the token up when the app resumes.
    activity.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit()
        .remove("cache_payload_v1").remove("cache_expenses_v1").remove("cache_service_types_v1")
        .putString("app_mode", "mobile").apply()
    return storeReturnedToken(activity, CabinetPrefs, uri)
}

fun ruMobileStoreSocialAuthReturn(activity: Activity, intent: Intent): Boolean {
    val uri = authReturnUri(intent, "/app/ru-mobile/auth") ?: return false
    if (!storeReturnedToken(activity, "ru_mobile_store", uri)) return false
    // The last account's name and login go with its token; the store reads the new ones with this token.
    activity.getSharedPreferences("ru_mobile_store", Context.MODE_PRIVATE).edit().remove("display_name").remove("login").apply()
    return true
}

fun myGksStoreDefOAuthReturn(activity: Activity, intent: Intent): Boolean {
    val uri = authReturnUri(intent, "/app/def/oauth") ?: return false
    activity.getSharedPreferences("my_gks_def_oauth", Context.MODE_PRIVATE).edit()
        .putString("provider", uri.getQueryParameter("provider").orEmpty())
        .putString("status", uri.getQueryParameter("status").orEmpty())
        .apply()
    // The profile-guard screen watches the tick and reloads.
    DefOAuthReturnState.tick += 1
    return true
}
