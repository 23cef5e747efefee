/*
 * Tests Prepare.movies, which filters a VodLibrary by a Filter (hidden groups, kids only, adult on
 * or off), and Prepare.live, which joins copies of one channel within a country.
 */
package com.zalrizo.desktop.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PrepareTest {
    /**
     * Four groups (action, kids cartoons, adult, drama) with one movie each.
     */
    private val movies = VodLibrary(
        listOf(Category("1", "EN| Action"), Category("2", "EN| Kids Cartoons"), Category("3", "XXX Adult"), Category("4", "EN| Drama")),
        listOf(Movie(10, "Heat (1995)", "", "1", 0f, 100, "mp4"), Movie(11, "Cars (2006)", "", "2", 0f, 100, "mp4"),
            Movie(12, "Night (2018)", "", "3", 0f, 100, "mp4"), Movie(13, "Drama (2017)", "", "4", 0f, 100, "mp4")),
    )

    @Test
    fun filtersDropHiddenGroupsKeepKidsOnlyAndAdultLastWhenOn() {
        // Hiding "4" drops drama, and adult is off by default, so "3" goes too. adultOffered stays
        // true because an adult group exists.
        val plain = Prepare.movies(movies, Filter(hidden = setOf("4")))
        assertEquals(listOf("1", "2"), plain.groups.map { it.id })
        assertEquals(setOf(10, 11), plain.items.map { it.id }.toSet())
        assertTrue(plain.adultOffered)
        // With adult on, the adult group "3" comes after drama "4" even though its id is lower.
        assertEquals(listOf("1", "2", "4", "3"), Prepare.movies(movies, Filter(adult = true)).groups.map { it.id })
        // Kids mode keeps only the kids group and stops offering adult, even with adult on.
        val kids = Prepare.movies(movies, Filter(kids = true, adult = true))
        assertEquals(listOf("2"), kids.groups.map { it.id })
        assertFalse(kids.adultOffered)
    }

    @Test
    fun liveJoinsCopiesOfAChannelWithinACountryButNotInNonstopGroups() {
        val lib = LiveLibrary(
            listOf(Category("a", "UK| Entertainment"), Category("b", "UK| Sports"), Category("c", "UK| 24/7 Movies")),
            listOf(Channel(1, 1, "UK: BBC One HD", "", "a", false), Channel(2, 0, "UK: BBC One FHD", "", "b", true, 7),
                Channel(3, 0, "UK: BBC One", "", "c", false)),
        )
        val d = Prepare.live(lib)
        // BBC One HD and FHD join into one entry, listed as channel 1. The copy in the 24/7 group
        // stays apart.
        assertEquals(listOf(1, 3), d.all.map { it.id })
        assertEquals(listOf(1, 2), d.family(2)!!.copies.map { it.id })
        // The joined entry's catch-up copy is channel 2, the one built with the true flag.
        assertEquals(2, d.catchupOf(d.all[0])?.id)
    }
}
