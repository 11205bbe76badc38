/*
 * Supplies a content-type function that yields null for every template.
 */
package com.taldemex.cabinet

import org.json.JSONObject

object TemplateNullContentType : Function1<JSONObject, Nothing?> {
  override fun invoke(template: JSONObject): Nothing? = null
}
