package com.zalrizo.desktop.data

/** 跨端同步的观看进度。 */
data class SyncProg(
    val pos: Long,                          // 位置
    val dur: Long,                          // 总时长
    val t: Long,                            // 时间戳
    val kind: String = "",
    val title: String = "",
    val ep: String = "",
    val done: Boolean = false,                 // 是否已看完
)
