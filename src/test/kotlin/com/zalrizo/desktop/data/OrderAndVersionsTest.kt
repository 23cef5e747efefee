/*
 * Tests GroupOrder.ordered, which puts 4K-style groups first, then the picked places, then the
 * other places in a set order, with adult groups last. Also tests familiesOf, which joins copies
 * that share a title and year into one family, groups them by language and makes an English copy
 * the main one.
 */
package com.zalrizo.desktop.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class OrderAndVersionsTest {
    @Test
    fun groupsGoFourKThenPicksThenByPlaceWithAdultLast() {
        val names = listOf("FR| Films", "XXX| Adult", "UK| News", "8K| Events", "US| Sports", "BR| Novelas", "DE| Sport")
        // "DE" is the picked place. The lambdas give each entry's name and its adult test.
        val out = GroupOrder.ordered(names, listOf("DE"), { it }, { isAdult(it) })
        // The places after the picked one follow the order US, UK, FR, BR, which is not
        // alphabetical. "XXX" comes last as adult.
        assertEquals(listOf("8K| Events", "DE| Sport", "US| Sports", "UK| News", "FR| Films", "BR| Novelas", "XXX| Adult"), out)
    }

    @Test
    fun copiesOfOneTitleAndYearFormOneFamilyLedByEnglish() {
        fun item(id: Int, name: String, title: String, cat: String, year: Int) = BItem(id, name, title, "", cat, 0, 0f, year, "")
        val items = listOf(
            item(1, "FR - Dune", "Dune", "fr", 2021),
            item(2, "EN - Dune 4K", "Dune", "en", 2021),
            item(3, "Dune CAM", "Dune", "all", 2021),
            item(4, "Dune", "Dune", "all", 0),
            item(5, "EN - Dune Part Two", "Dune Part Two", "en", 2024),
        )
        val groups = mapOf("fr" to "FR| Films", "en" to "EN| Movies", "all" to "Movies")
        // Groups are looked up by category, so the map must hold every category used. Item 4 has
        // year 0 and item 5 has another title, so neither joins the Dune 2021 family.
        val fams = familiesOf(items, { groups.getValue(it) }, series = false)
        val fam = fams.getValue(1)
        // The three 2021 copies share the same family object.
        assertSame(fam, fams[2]); assertSame(fam, fams[3])
        assertNull(fams[4]); assertNull(fams[5])
        // The copy without a language counts as English once an English copy exists; 4K sorts before CAM.
        assertEquals(listOf("en" to listOf(2, 3), "fr" to listOf(1)), fam.languages.map { (l, v) -> l to v.map { it.item.id } })
        assertTrue(fam.of(3)!!.derivedLang)
        // The main copy is the English 4K one, id 2.
        assertEquals(2, fam.main.id)
    }
}
