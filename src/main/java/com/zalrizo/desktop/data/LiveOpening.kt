/*
 * Declares a fixed set of three choices with no state or behavior.
 */
package com.zalrizo.desktop.data

/**
 * Ordinals follow declaration order: List 0, Last 1, Guide 2.
 */
enum class LiveOpening { List, Last, Guide }
