/*
 * Holds one news item: an id, a title and string triples.
 */
package com.zalrizo.desktop.ui

class News(val id: Int, val title: String, val lines: List<Triple<String, String, String>>)
