/*
 * Holds one home advert slide: its texts, form key, phone, accent colour and badges, plus media
 * that defaults to empty, autoplaying and muted.
 */
package com.taldemex.cabinet

internal data class HomeAdSlide(
    val id: String,
    val eyebrow: String,
    val title: String,
    val body: String,
    val price: String,
    val cta: String,
    val formKey: String,
    val phone: String,
    val accentHex: String,
    val badges: List<String>,
    val mediaUrl: String = "",
    val mediaType: String = "",
    val autoplay: Boolean = true,
    val muted: Boolean = true,
)
