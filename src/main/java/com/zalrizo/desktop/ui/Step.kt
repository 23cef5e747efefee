/*
 * Plain immutable holder for one step's title, text, keys and picture.
 */
package com.zalrizo.desktop.ui

/**
 * Only title and text are required; keys default to an empty list.
 */
internal class Step(val title: String, val text: String, val keys: List<String> = emptyList(), val pic: Pic = Pic(""))
