/*
 * Pairs an on/off flag with a Long, giving value equality and copy() as a data class.
 */
package com.zalrizo.desktop.data

data class SetEv(val on: Boolean, val t: Long)
