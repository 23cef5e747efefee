package com.zalrizo.desktop.data

import java.net.URLEncoder

private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

/**
 * Username and password are form-encoded so characters like "/" cannot break the path; an empty
 * extension means mp4.
 */
fun Cred.movieUrl(id: Int, ext: String) = "$server/movie/${enc(username)}/${enc(password)}/$id.${ext.ifEmpty { "mp4" }}"

fun Cred.episodeUrl(id: String, ext: String) = "$server/series/${enc(username)}/${enc(password)}/$id.${ext.ifEmpty { "mp4" }}"

private val YEAR = Regex("\\((19|20)\\d{2}\\)|\\b(19|20)\\d{2}\\b")

/**
 * Matches "(2021)" or a bare "2021" for 1900 to 2099; returns 0 when none is found.
 */
fun yearOf(name: String) = YEAR.find(name)?.value?.trim('(', ')')?.toIntOrNull() ?: 0

/** "AM - Shang-Chi (2021) (EN)" -> "Shang-Chi". */
fun cleanTitle(s: String): String {
    val stripped = s.replace(TITLE_PREFIX, "")
    val cleaned = stripped.replace(TITLE_YEAR, "").trim()
    // Falls back to the raw name so a title made only of tags never becomes blank.
    return cleaned.ifEmpty { s }
}

// Leading provider tags ("AM - ", "[NL]", "|EN|", "AE: ") and a trailing "(YYYY)" or
// "(YYYY) (EN)" suffix; only a year at the very end is stripped.
private val TITLE_PREFIX =
    Regex("^\\s*(\\[[^\\]]{1,12}\\]\\s*|\\|[^|]{1,10}\\|\\s*|[A-Z0-9+]{1,6}(-[A-Z0-9+]{1,6}){0,3}(\\s*[-–|]+\\s+|\\s+[-–|]+\\s*)|[A-Z]{2}:\\s+)+")

/**
 * "Shang-Chi (2021) (EN)" loses " (2021) (EN)"; a year mid-title stays.
 */
private val TITLE_YEAR = Regex("\\s*\\((19|20)\\d{2}\\)(\\s*\\([A-Z]{2,3}\\))?\\s*$")

private val QUALITY = Regex("\\b(8K|4K|UHD|FHD|HD)\\b", RegexOption.IGNORE_CASE)

/** Quality badge ("8K"/"4K"/"FHD"/"HD") found in a name, or "". UHD is shown as 4K. */
fun qualityOf(s: String): String =
    QUALITY.find(s)?.value?.uppercase()?.let { if (it == "UHD") "4K" else it } ?: ""
