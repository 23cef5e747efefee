package com.zalrizo.desktop.data

/** 同步检查的结果。v 是版本号；tooBig 为 true 表示数据超限。 */
data class SyncResult(val v: Long, val data: SyncData?, val tooBig: Boolean = false)
