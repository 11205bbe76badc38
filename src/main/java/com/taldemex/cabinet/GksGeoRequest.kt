/*
 * Pairs a geolocation-requesting origin with the callback that answers its permission request.
 */
package com.taldemex.cabinet

import android.webkit.GeolocationPermissions

internal data class GksGeoRequest(
    val origin: String,
    val callback: GeolocationPermissions.Callback
)
