/*
 * Scans every Kotlin source under src/main/java with regular expressions for the icon, font and
 * image names it passes. It then checks that each name exists as a classpath resource and actually
 * loads. Icons are loaded by rendering them offscreen, fonts through Skia's FontMgr, and images
 * through Skia's decoder. Minimum counts make the tests fail if a pattern stops matching after a
 * source edit. The last test reads the maps in LeftSide.kt to render the group-kind icons and flag
 * SVGs.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import java.io.File
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Every icon, font and image the sources name loads from the resources. */
class ResourcesTest {
    /**
     * The sources are joined into one string when the class is created. The path is relative, so
     * the tests must run from the project folder.
     */
    private val sources = File("src/main/java").walk().filter { it.extension == "kt" }.map { it.readText() }.joinToString("\n")

    /**
     * Every capture group of every match is kept. Groups that took no part in a match come back
     * empty and are dropped, and the sorted set removes duplicates. For example, Icon(if (x) "a"
     * else "b") yields "a" and "b".
     */
    private fun found(vararg res: Regex) = res.flatMap { r -> r.findAll(sources).flatMap { it.groupValues.drop(1) } }
        .filter { it.isNotEmpty() }.toSortedSet()

    @Test
    fun iconsTheCodePassesRender() {
        // The pattern captures a quoted name made of lowercase letters, digits, underscores and
        // dashes.
        val q = "\"([a-z0-9_-]+)\""
        val names = found(
            Regex("""\b(?:Icon|RoundIcon|GlassCircle|CjCircle|BarButton|RowArrow|Sym)\(\s*(?:if \([^)]*\)\s*)?$q(?:\s*else\s*$q)?"""),
            Regex("""\b(?:Pill|GlassPill|SmallPill)\((?:[^,()]|\([^()]*\))*,\s*$q"""), // text first, icon second
            Regex("""\bicon\s*=\s*$q"""),
            Regex("""Triple\($q,"""), // WhatsNew's entries
            Regex("""Tab\.\w+,? (?:to )?$q"""), // the side menus'
            Regex("""(?m)^\s*(?!Keys\()\w+\("[A-Z][^"]*", $q,"""), // Part's entries
        ) + found(Regex("""MIRRORED_ICONS = setOf\(([^)]*)\)""")).flatMap { s -> Regex(q).findAll(s).map { it.groupValues[1] } }
        assertTrue(names.size >= 50, "names found: $names")
        names.forEach { assertNotNull(javaClass.getResource("/icons/$it.xml"), "icons/$it.xml") }
        // All icons are drawn in one row, so a file that exists but does not load fails here.
        ImageComposeScene(1200, 60).use { scene ->
            scene.setContent { Row { names.forEach { Icon(it) } } }
            scene.render()
        }
    }

    @Test
    fun fontsAndImagesTheCodeNamesLoad() {
        val fonts = found(Regex(""""(font/[\w.]+\.ttf)""""))
        assertTrue(fonts.size >= 7, "fonts found: $fonts")
        fonts.forEach { f ->
            val bytes = javaClass.getResource("/$f")?.readBytes()
            assertNotNull(bytes, f)
            // makeFromData gives null for bytes it cannot read as a font.
            assertNotNull(FontMgr.default.makeFromData(Data.makeFromBytes(bytes)), f)
        }
        // A provider's logo name is the last string argument of its Provider(...) entry and maps
        // to img/providers/<name>.png.
        val logos = found(Regex("""Provider\("[^"]+", re\(.*?\), listOf\(.*?\)\), "(\w+)"\)"""))
        assertTrue(logos.size >= 16, "logos found: $logos")
        // The leading slash is optional and stays outside the capture, so "/img/a.png" and
        // "img/a.png" name the same resource.
        val images = found(Regex(""""/?(img/[\w/]+\.(?:png|webp))"""")) + logos.map { "img/providers/$it.png" }
        images.forEach { i ->
            val bytes = javaClass.getResource("/$i")?.readBytes()
            assertNotNull(bytes, i)
            // Decoding is the check, and its result is not kept.
            org.jetbrains.skia.Image.makeFromEncoded(bytes)
        }
    }

    @Test
    fun groupKindIconsAndFlagsLoad() {
        val side = File("src/main/java/com/zalrizo/desktop/ui/LeftSide.kt").readText()
        // block captures from "NAME = mapOf(" or listOf( up to the first ")" that ends a line.
        // DOT_MATCHES_ALL lets the match span lines, and !! fails the test when the map is
        // missing.
        val block = { name: String -> Regex("""$name = (?:mapOf|listOf)\((.*?)\)\n""", RegexOption.DOT_MATCHES_ALL).find(side)!!.groupValues[1] }
        // Kind icons come from the names keyed to Regex in KINDS and the values of REGION_ICONS,
        // and "adult" is added by hand.
        val kinds = Regex(""""([a-z0-9-]+)" to Regex""").findAll(block("KINDS")).map { it.groupValues[1] } +
            Regex("""to "([a-z0-9-]+)"""").findAll(block("REGION_ICONS")).map { it.groupValues[1] } + "adult"
        val flags = Regex("""to "([a-z]{2})"""").findAll(block("FLAGS")).map { it.groupValues[1] }.toList()
        assertTrue(flags.size >= 11, "flags found: $flags")
        (kinds.map { "gicons/$it.svg" } + flags.map { "flags/$it.svg" }).forEach { path ->
            ImageComposeScene(40, 40).use { it.setContent { Image(painterResource(path), null) }; it.render() }
        }
    }
}
