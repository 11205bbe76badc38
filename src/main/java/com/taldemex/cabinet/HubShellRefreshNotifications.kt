/*
 * Polls service-request notifications, then returns csFetchCurrentServiceRequests for "new"; both
 * calls use the application context.
 */
package com.taldemex.cabinet

import android.content.Context
import org.json.JSONObject

internal suspend fun refreshNotificationsFetch(context: Context): List<JSONObject> {
    csPollServiceRequestNotifications(context.applicationContext)
    return csFetchCurrentServiceRequests(context.applicationContext, "new", 40)
}
