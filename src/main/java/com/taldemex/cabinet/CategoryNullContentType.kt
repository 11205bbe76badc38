/*
 * Supplies a content-type function that yields null for every category.
 */
package com.taldemex.cabinet

import org.json.JSONObject

object CategoryNullContentType : Function1<JSONObject, Nothing?> {
  override fun invoke(category: JSONObject): Nothing? = null
}
