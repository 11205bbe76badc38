/*
 * One catalog model with its brand, series and codes, its source, search keywords and priced
 * repair services.
 */
package com.taldemex.cabinet

internal data class RepairCatalogEntry(
    val id: String,
    val brand: String,
    val category: String,
    val series: String,
    val model: String,
    val modelCode: String,
    val source: String,
    val sourceUrl: String,
    val keywords: String,
    val services: List<RepairPartPrice>
)
