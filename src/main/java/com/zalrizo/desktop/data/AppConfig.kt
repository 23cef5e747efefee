/*
 * Immutable app settings record; release and message may be null, and messageId can be omitted
 * when constructing.
 */
package com.zalrizo.desktop.data

data class AppConfig(
    val brandName: String,
    val main: String,
    val backup: String,
    val vpn: String,
    val whatsapp: String,
    val release: AppRelease?,
    val message: String?,
    val raw: String,
    val messageId: String = "",
)
