package com.zalrizo.desktop.data

/** 一个候选版本（item + 识别出的语言/画质/字幕/来源）。 */
data class Version(
    val item: BItem,
    val lang: String,
    val quality: String,
    val subtitled: Boolean,
    val source: String = "",
    val original: Boolean = false,
    val derivedLang: Boolean = false,
)
