package com.taldemex.cabinet

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File
import java.net.HttpURLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** A downloaded VPN config: the file name the server gave (or the fallback) and its text. */
data class VpnDownload(val fileName: String, val content: String)

/** URL-encodes one query value. */
fun vpnUrlArg(value: String): String = URLEncoder.encode(value, "UTF-8")

/** The objects of a JSON array; entries that are not objects are skipped. */
fun vpnObjects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** Only the digits of a phone number or login. */
fun compactDigits(text: String): String = text.filter { it.isDigit() }

/** The file name from Content-Disposition (filename*=UTF-8''… or filename="…"), else [fallback]. */
fun fileNameFromResponse(conn: HttpURLConnection, fallback: String): String {
    val header = conn.getHeaderField("Content-Disposition").orEmpty()
    val extended = Regex("filename\\*=(?:UTF-8'')?\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(header)?.groupValues?.get(1)
    val plain = Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(header)?.groupValues?.get(1)
    val name = extended?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() } ?: plain
    return name?.substringAfterLast('/')?.trim()?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Hands the profile's .conf to the system download queue, with the admin's bearer token, into the
 * app's own Downloads folder; returns the path the file will have. Throws when the queue is missing
 * or refuses the request.
 */
fun enqueueVpnConfigDownload(context: Context, token: String, row: JSONObject): String {
    val id = row.optInt("id")
    val fileName = "vpn-$id.conf"
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: error("Загрузчик недоступен")
    val request = DownloadManager.Request(Uri.parse(AppSettings.serverUrl("https://vpn-api.example/api/v1/vpn/profiles/$id/download")))
        .addRequestHeader("Authorization", "Bearer $token")
        .setTitle(fileName)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
    manager.enqueue(request)
    return File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).absolutePath
}

/** Writes a .conf into the app's Downloads folder (its files folder when there is none); returns the path. */
fun saveVpnConfig(context: Context, fileName: String, content: String): String {
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
    dir.mkdirs()
    val safeName = fileName.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.').ifBlank { "vpn.conf" }
    val file = File(dir, safeName)
    file.writeText(content)
    return file.absolutePath
}
