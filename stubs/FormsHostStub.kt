// Stand-in for the forms host (forms-host.example): the service requests (forms) that clients send,
// as the admin's new-form notifier reads them. The same list is the panel's service requests
// (AdminOpsStub.kt), and other stubs may read and change it.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** Every service request (form) the clients sent, oldest first; a new form is added at the end. */
val serviceRequests = CopyOnWriteArrayList<JSONObject>(
    listOf(
        serviceRequest(1, "Ирина Лебедева", "GKS-1001", "internet_service", "Подключение интернета", "home", "done"),
        serviceRequest(2, "", "GKS-1002", "tv_service", "Настройка ТВ", "office", "new"),
    ),
)

/** A form as the client's cabinet stores it. */
fun serviceRequest(id: Int, clientName: String, clientCode: String, serviceType: String, title: String, segmentCode: String, status: String = "new"): JSONObject =
    JSONObject().put("id", id).put("client_name", clientName).put("client_code", clientCode).put("service_type", serviceType)
        .put("title", title).put("segment_code", segmentCode).put("status", status)

/** The forms that match the filters (blank = any), newest first; [limit] 0 = all. */
fun findServiceRequests(q: String = "", status: String = "", serviceType: String = "", limit: Int = 0): List<JSONObject> {
    val needle = q.trim().lowercase()
    val found = serviceRequests.filter { row ->
        (status.isBlank() || row.optString("status") == status) &&
            (serviceType.isBlank() || row.optString("service_type") == serviceType) &&
            (needle.isEmpty() || listOf("client_name", "client_code", "title", "segment_code").any { row.optString(it).lowercase().contains(needle) } || row.optInt("id").toString() == needle)
    }.sortedByDescending { it.optInt("id") }
    return if (limit > 0) found.take(limit) else found
}

fun installFormsHost(server: StubServer) {
    server.route("GET", "forms-host.example", "/api/v1/service-requests") { call, _ ->
        if (server.userOf(call) == null) return@route unauthorized
        ok(JSONArray(findServiceRequests(status = call.query["status"].orEmpty(), limit = call.query["limit"]?.toIntOrNull() ?: 0)))
    }
}
