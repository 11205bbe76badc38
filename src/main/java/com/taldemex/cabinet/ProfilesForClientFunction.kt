/*
 * Wraps profile list state as a client-id-to-profiles function.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ProfilesForClientFunction(
    private val profiles: MutableState<List<JSONObject>>,
) : (Int) -> List<JSONObject> {
    /**
     * Passes the state holder itself, not a snapshot list.
     */
    override fun invoke(clientId: Int): List<JSONObject> = profilesFor(profiles, clientId)
}
