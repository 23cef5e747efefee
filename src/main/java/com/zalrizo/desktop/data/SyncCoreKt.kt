@file:JvmName("SyncCoreKt")

package com.zalrizo.desktop.data

/** Set families that are synced (wire names). */
val SYNC_SETS = listOf("favourites", "mylist", "hidden", "countries")
