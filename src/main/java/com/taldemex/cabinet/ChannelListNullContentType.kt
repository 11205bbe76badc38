/*
 * Supplies a content-type function that yields null for every channel.
 */
package com.taldemex.cabinet

import org.json.JSONObject

object ChannelListNullContentType : Function1<JSONObject, Nothing?> {
  override fun invoke(channel: JSONObject): Nothing? = null
}
