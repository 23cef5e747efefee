/*
 * Builds the curated browse rows for films and series from a BrowseData catalog: award winners,
 * top-rated, trending, provider titles and themed or seasonal rows. Fixed title-and-year lists and
 * case-insensitive regexes over group names pick the candidates. key3 and titled pre-filter the
 * catalog cheaply before the costlier normForSearch comparison, which every row function then uses
 * to compare titles. Items from non-foreign groups or names and newer additions are generally
 * ordered first, and most rows keep one item per normalised title. trending and themedRows take a
 * set of titles already shown so a caller can build rows in sequence without repeats, and
 * themedRows also adds its own titles to that set.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.normForSearch
import java.time.LocalDate
import java.time.Year
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Patterns made here ignore case, so a group named in capitals still matches a lowercase pattern;
 * the source text stays available through Regex.pattern, which knownTitles reuses.
 */
private fun re(s: String) = Regex(s, RegexOption.IGNORE_CASE)

/**
 * Each provider pairs a name with a group-name pattern, two colours and a lowercase key.
 * knownTitles walks this list in order and wraps each pattern as "^\s*(?:pattern)", so an
 * alternation such as "amazon|prime" is anchored as a whole to the start of the group name;
 * without the group, ^ would bind only to the first alternative. Word boundaries keep short tokens
 * from matching inside longer words, and the showtime pattern rejects a match directly preceded by
 * "sky" with or without a space.
 */
internal val PROVIDERS: List<Provider> = listOf(
    Provider("Netflix", re("netflix"), listOf(Color(0xFFE50914), Color(0xFF5B0408)), "netflix"),
    Provider("Prime Video", re("amazon|prime"), listOf(Color(0xFF1A98FF), Color(0xFF0A2A4A)), "prime"),
    Provider("Disney+", re("disney"), listOf(Color(0xFF113CCF), Color(0xFF0B1450)), "disney"),
    Provider("Apple TV+", re("apple"), listOf(Color(0xFF6E6E73), Color(0xFF1C1C1E)), "apple"),
    Provider("HBO Max", re("hbo|\\bmax\\b"), listOf(Color(0xFF7B2FF7), Color(0xFF250A55)), "hbomax"),
    Provider("Paramount+", re("paramount"), listOf(Color(0xFF0064FF), Color(0xFF001E55)), "paramount"),
    Provider("Peacock", re("peacock"), listOf(Color(0xFF222222), Color(0xFF000000)), "peacock"),
    Provider("Showtime", re("(?<!sky ?)showtime"), listOf(Color(0xFFD7141A), Color(0xFF000000)), "showtime"),
    Provider("Crunchyroll", re("crunchyroll"), listOf(Color(0xFFF47521), Color(0xFF6B2F08)), "crunchyroll"),
    Provider("Discovery+", re("discovery|ديسكفري"), listOf(Color(0xFF2175D9), Color(0xFF0A2A55)), "discovery"),
    Provider("Marvel", re("marvel"), listOf(Color(0xFFEC1D24), Color(0xFF4A0507)), "marvel"),
    Provider("Viaplay", re("viaplay"), listOf(Color(0xFFFF1E5A), Color(0xFF1C1A33)), "viaplay"),
    Provider("OSN+", re("\\bosn"), listOf(Color(0xFF5B21F0), Color(0xFF1A0848)), "osn"),
    Provider("Shahid", re("شاهد"), listOf(Color(0xFF00C389), Color(0xFF052A20)), "shahid"),
    Provider("DreamWorks", re("dreamworks"), listOf(Color(0xFF2A6FD6), Color(0xFF0A1E45)), "dreamworks"),
    Provider("Nickelodeon", re("nickelodeon"), listOf(Color(0xFFFF6A00), Color(0xFF5A2400)), "nickelodeon"),
)
/**
 * Linear search by exact, case-sensitive name; returns null when no provider has it.
 */
internal fun providerNamed(name: String) = PROVIDERS.firstOrNull { it.name == name }

// Group names starting with a non-English language code, e.g. "FR - " or "AR/EG:"
val FOREIGN = Regex("^\\s*(?!EN\\b)[A-Z]{2,3}(/[A-Z]{2})?\\s*[-|:]")

// ── Awards: title and release year; the year tells remakes like Dune apart
//    and keeps copies of other films with the same title out.
private val AWARD_FILMS: List<Pair<String, Int>> = listOf(
    "Anora" to 2024, "The Brutalist" to 2024, "Flow" to 2024, "Conclave" to 2024, "Dune: Part Two" to 2024,
    "I'm Still Here" to 2024, "Wicked" to 2024, "Emilia Pérez" to 2024,
    "Oppenheimer" to 2023, "Poor Things" to 2023, "The Zone of Interest" to 2023, "The Boy and the Heron" to 2023,
    "Anatomy of a Fall" to 2023, "The Holdovers" to 2023, "American Fiction" to 2023,
    "Everything Everywhere All at Once" to 2022, "All Quiet on the Western Front" to 2022, "The Whale" to 2022,
    "Top Gun: Maverick" to 2022, "Avatar: The Way of Water" to 2022, "Guillermo del Toro's Pinocchio" to 2022,
    "CODA" to 2021, "Dune" to 2021, "The Power of the Dog" to 2021, "Encanto" to 2021, "Drive My Car" to 2021, "West Side Story" to 2021,
    "Nomadland" to 2020, "Soul" to 2020, "The Father" to 2020, "Another Round" to 2020, "Judas and the Black Messiah" to 2020,
    "Parasite" to 2019, "Joker" to 2019, "1917" to 2019, "Once Upon a Time in Hollywood" to 2019, "Ford v Ferrari" to 2019, "Toy Story 4" to 2019, "Marriage Story" to 2019,
    "Green Book" to 2018, "Roma" to 2018, "Bohemian Rhapsody" to 2018, "Black Panther" to 2018, "Spider-Man: Into the Spider-Verse" to 2018,
    "The Shape of Water" to 2017, "Coco" to 2017, "Three Billboards Outside Ebbing, Missouri" to 2017, "Dunkirk" to 2017, "Blade Runner 2049" to 2017, "Darkest Hour" to 2017, "Get Out" to 2017,
    "Moonlight" to 2016, "La La Land" to 2016, "Zootopia" to 2016, "Hacksaw Ridge" to 2016, "Manchester by the Sea" to 2016, "Arrival" to 2016,
    "Spotlight" to 2015, "Mad Max: Fury Road" to 2015, "The Revenant" to 2015, "Inside Out" to 2015, "The Big Short" to 2015,
    "Birdman" to 2014, "Whiplash" to 2014, "Interstellar" to 2014, "The Grand Budapest Hotel" to 2014, "Big Hero 6" to 2014, "The Theory of Everything" to 2014,
    "12 Years a Slave" to 2013, "Gravity" to 2013, "Frozen" to 2013, "Dallas Buyers Club" to 2013,
    "Argo" to 2012, "Life of Pi" to 2012, "Django Unchained" to 2012, "Les Misérables" to 2012, "Lincoln" to 2012, "Skyfall" to 2012, "Brave" to 2012,
    "The Artist" to 2011, "Hugo" to 2011, "A Separation" to 2011, "Rango" to 2011,
    "The King's Speech" to 2010, "Inception" to 2010, "The Social Network" to 2010, "Toy Story 3" to 2010, "Black Swan" to 2010, "The Fighter" to 2010,
    "The Hurt Locker" to 2009, "Avatar" to 2009, "Up" to 2009, "Inglourious Basterds" to 2009, "The Secret in Their Eyes" to 2009,
    "Slumdog Millionaire" to 2008, "The Dark Knight" to 2008, "WALL-E" to 2008, "The Curious Case of Benjamin Button" to 2008,
    "No Country for Old Men" to 2007, "There Will Be Blood" to 2007, "Ratatouille" to 2007,
    "The Departed" to 2006, "Pan's Labyrinth" to 2006, "Happy Feet" to 2006, "Brokeback Mountain" to 2005, "Million Dollar Baby" to 2004,
    "The Incredibles" to 2004, "The Lord of the Rings: The Return of the King" to 2003, "Finding Nemo" to 2003, "Lost in Translation" to 2003,
    "Chicago" to 2002, "Spirited Away" to 2001, "A Beautiful Mind" to 2001, "Shrek" to 2001, "Gladiator" to 2000,
    "American Beauty" to 1999, "The Matrix" to 1999, "Shakespeare in Love" to 1998, "Titanic" to 1997, "The English Patient" to 1996,
    "Braveheart" to 1995, "Forrest Gump" to 1994, "Pulp Fiction" to 1994, "Schindler's List" to 1993, "Unforgiven" to 1992,
    "The Silence of the Lambs" to 1991, "Dances with Wolves" to 1990, "The Godfather Part II" to 1974, "The Godfather" to 1972,
)

/**
 * Read through findAll exactly like AWARD_FILMS, and list order becomes the output order. Two
 * spellings of one title are both listed so either form in the catalog can match; if normForSearch
 * folds them to one key, the later entry's year and position win, because findAll builds its maps
 * with associate.
 */
private val AWARD_SERIES: List<Pair<String, Int>> = listOf(
    "Adolescence" to 2025, "The Pitt" to 2025, "The Studio" to 2025,
    "Shōgun" to 2024, "Shogun" to 2024, "Baby Reindeer" to 2024,
    "Hacks" to 2021,
    "The Bear" to 2022,
    "Beef" to 2023,
    "The Last of Us" to 2023,
    "Succession" to 2018,
    "House of the Dragon" to 2022,
    "Severance" to 2022,
    "Abbott Elementary" to 2021,
    "The White Lotus" to 2021,
    "Squid Game" to 2021,
    "Ted Lasso" to 2020,
    "Mare of Easttown" to 2021,
    "Only Murders in the Building" to 2021,
    "The Queen's Gambit" to 2020,
    "The Crown" to 2016,
    "Schitt's Creek" to 2015,
    "Euphoria" to 2019,
    "Chernobyl" to 2019,
    "The Mandalorian" to 2019,
    "Ozark" to 2017,
    "Fleabag" to 2016,
    "The Marvelous Mrs. Maisel" to 2017,
    "The Handmaid's Tale" to 2017,
    "Big Little Lies" to 2017,
    "Killing Eve" to 2018,
    "Barry" to 2018,
    "Game of Thrones" to 2011,
    "Atlanta" to 2016,
    "Better Call Saul" to 2015,
    "Fargo" to 2014,
    "True Detective" to 2014,
    "Peaky Blinders" to 2013,
    "Planet Earth II" to 2016,
    "Veep" to 2012,
    "Homeland" to 2011,
    "Sherlock" to 2010,
    "Downton Abbey" to 2010,
    "Modern Family" to 2009,
    "Breaking Bad" to 2008,
    "The Big Bang Theory" to 2007,
    "Mad Men" to 2007,
    "30 Rock" to 2006,
    "The Office" to 2005,
    "Lost" to 2004,
    "Arrested Development" to 2003,
    "Band of Brothers" to 2001,
    "Curb Your Enthusiasm" to 2000,
    "The Sopranos" to 1999,
    "The West Wing" to 1999,
    "Friends" to 1994,
    "Frasier" to 1993,
    "Seinfeld" to 1989,
)

// ── Top-rated: "<rank>. <title>"
private val RANK = Regex("^\\d{1,3}\\.\\s*")

/**
 * Curated order becomes the row order for series in topRated, ahead of any rating-sorted filler; a
 * catalog item's year must be within one of the listed year unless either is 0.
 */
private val TOP_SERIES: List<Pair<String, Int>> = listOf(
    "Breaking Bad" to 2008, "Planet Earth II" to 2016, "Planet Earth" to 2006, "Band of Brothers" to 2001,
    "Chernobyl" to 2019, "The Wire" to 2002, "Avatar: The Last Airbender" to 2005, "Blue Planet II" to 2017,
    "The Sopranos" to 1999, "Cosmos: A Spacetime Odyssey" to 2014, "Arcane" to 2021, "Game of Thrones" to 2011,
    "Rick and Morty" to 2013, "Sherlock" to 2010, "Better Call Saul" to 2015, "True Detective" to 2014,
    "Attack on Titan" to 2013, "Fullmetal Alchemist: Brotherhood" to 2009, "The Office" to 2005, "Friends" to 1994,
    "Fargo" to 2014, "Death Note" to 2006, "Peaky Blinders" to 2013, "Hunter x Hunter" to 2011,
    "Bluey" to 2018, "Severance" to 2022, "Dark" to 2017, "Stranger Things" to 2016, "The Last of Us" to 2023,
    "Succession" to 2018, "Seinfeld" to 1989, "Twin Peaks" to 1990, "Firefly" to 2002, "BoJack Horseman" to 2014,
    "Gravity Falls" to 2012, "One Piece" to 1999, "Shōgun" to 2024, "Narcos" to 2015, "Mindhunter" to 2017,
    "Black Mirror" to 2011, "Money Heist" to 2017, "The Boys" to 2019, "Ozark" to 2017, "The Crown" to 2016,
    "Dexter" to 2006, "Vikings" to 2013, "Prison Break" to 2005, "Downton Abbey" to 2010, "The Mandalorian" to 2019,
    "Squid Game" to 2021, "The Bear" to 2022, "Andor" to 2022, "Fallout" to 2024, "Reacher" to 2022,
    "Yellowstone" to 2018, "Ted Lasso" to 2020, "Mr. Robot" to 2015, "Westworld" to 2016,
)


// ── Themed / seasonal rows
private val FILM_THEMES: List<Theme> = listOf(
    Theme("Halloween horror", re("horror|horreur|terror|رعب"), IntRange(10, 10)),
    Theme("Christmas films", re("christmas|noël|noel|navidad|weihnacht|الكريسماس"), IntRange(12, 12)),
    Theme("Marvel Cinematic Universe", re("marvel")),
    Theme("James Bond 007", re("james bond|\\b007\\b")),
    Theme("Family movie night", re("top kids|dreamworks|disney\\+? kids")),
    Theme("Stand-up comedy", re("stand-?up")),
    Theme("Documentaries", re("docu")),
)
/**
 * Order matters in themedRows: each accepted row adds its titles to the shown set, so an earlier
 * theme claims a title before a later one can.
 */
private val SERIES_THEMES: List<Theme> = listOf(
    Theme("Anime", re("anime|animi|crunchyroll")),
    Theme("Reality TV", re("reality")),
    Theme("Docuseries", re("docu")),
    Theme("Kids and family", re("kids|nickelodeon")),
)


// ── Pipelines

/** First three letters or digits of a title, lowercased; a cheap pre-filter before normalising. */
private fun key3(t: String): String = buildString {
    // Stops after the third kept character, so "Up!" gives "up" and "The End" gives "the"; titles
    // with fewer than three letters or digits give shorter keys, which still have to match
    // exactly.
    for (ch in t) { if (ch.isLetterOrDigit()) { append(ch.lowercaseChar()); if (length == 3) break } }
}

/**
 * Lazy: the blank-image and key3 checks run first, so normForSearch is computed only for items
 * passing both, and items without an image never reach any row built on this.
 */
private fun titled(d: BrowseData, norms: Collection<String>, keys: Set<String>): Sequence<BItem> =
    d.items.asSequence().filter { it.image.isNotBlank() && key3(it.title) in keys && normForSearch(it.title) in norms }

/** Title+year matches (year within one), non-foreign and newest copies first, one per title, in list order. */
private fun findAll(d: BrowseData, list: List<Pair<String, Int>>): List<BItem> {
    // Maps normalised title to wanted year; for duplicate keys associate keeps the last entry's
    // year.
    val wanted = list.associate { normForSearch(it.first) to it.second }
    val adult = d.adultCats()
    // Built with key3 on the raw listed titles, the same function titled applies to catalog
    // titles, so both sides are cut the same way.
    val keys = list.map { key3(it.first) }.toSet()
    // Position in the curated list, used at the end to restore that order; a title missing here
    // would sort last.
    val order = list.withIndex().associate { normForSearch(it.value.first) to it.index }
    // Year check example: a listed year of 2021 accepts catalog years 2020 to 2022, and a year of
    // 0 on either side accepts anything. The sort puts non-foreign names first and newest
    // additions first within each, so distinctBy keeps the best copy per title before the final
    // sort returns the survivors to list order.
    return titled(d, wanted.keys, keys)
        .filter { it.cat !in adult }
        .filter { val y = wanted[normForSearch(it.title)]; y != null && (y == 0 || it.year == 0 || kotlin.math.abs(it.year - y) <= 1) }
        .sortedWith(compareBy({ FOREIGN.containsMatchIn(it.name) }, { -it.added }))
        .distinctBy { normForSearch(it.title) }.toList()
        .sortedBy { order[normForSearch(it.title)] ?: Int.MAX_VALUE }
}

/** One award-winner poster per film / series, newest and English preferred. */
fun awardWinners(d: BrowseData, series: Boolean, n: Int = 30): List<BItem> =
    findAll(d, if (series) AWARD_SERIES else AWARD_FILMS).take(n)

/**
 * Inclusive bounds: 6.5 and 9.4 pass, while 9.5 and a rating of 0 fail; topRated raises the floor
 * but relies on this for the ceiling.
 */
private fun BItem.goodRating(): Boolean = rating in 6.5f..9.4f

/** Titles from groups whose name starts with a provider, newest first, one per title. */
fun knownTitles(d: BrowseData, n: Int = 40): List<BItem> =
    PROVIDERS.flatMap { p -> groupFilms(d, Regex("^\\s*(?:${p.re.pattern})", RegexOption.IGNORE_CASE), n) }
        .sortedByDescending { it.added }
        .distinctBy { normForSearch(it.title) }

/**
 * Turns a top-list entry into a plain title, e.g. "3.Some.Title.1999": RANK strips "3.", the rest
 * has dots and no spaces so dots become spaces giving "Some Title 1999", and the trailing year is
 * removed to leave "Some Title".
 */
private fun unranked(t: String): String {
    val s = t.replace(RANK, "")
    // Dot-separated names without spaces: dots become spaces and a trailing year is dropped
    return if (!s.contains(' ') && s.count { it == '.' } >= 1)
        // Names already containing a space keep their dots, so "12. Mr. X" only loses its rank
        // prefix and becomes "Mr. X".
        s.replace('.', ' ').replace(Regex("\\s+(19|20)\\d{2}$"), "").trim() else s
}

/** Films: the IMDb top groups in rank order, then known titles rated 7.8 or more.
 *  Series: the curated top series, then known titles rated 8.5 to 9.4; both only latin titles as filler. */
fun topRated(d: BrowseData, series: Boolean, n: Int = 30): List<BItem> {
    // Series skip the group lookup and unranked cleanup: curated matches first, rated filler
    // after.
    if (series) {
        // The per-provider limit of 300 gives a wide pool; after filtering, only ratings from 8.5
        // to 9.4 on titles passing isLatin remain, highest first.
        val known = knownTitles(d, 300).filter { it.goodRating() && it.rating >= 8.5f && isLatin(it) }
            .sortedByDescending { it.rating }
        // Curated matches come first, so when a title is in both lists distinctBy keeps the
        // curated copy.
        return (findAll(d, TOP_SERIES) + known).distinctBy { normForSearch(it.title) }.take(n)
    }
    // Uses group ids, so here an item is judged by the name of the group it belongs to, not by its
    // own name as in findAll.
    val foreignGroup = d.groups.filter { FOREIGN.containsMatchIn(it.name) }.map { it.id }.toSet()
    // Ranked entries from non-foreign groups come first, then highest rating, rather than their
    // listed rank.
    val ranked = groupFilms(d, re("imdb\\s*top"))
        .sortedWith(compareBy({ it.cat in foreignGroup }, { -it.rating }))
    // Cleaned titles stay index-aligned with ranked for the zip below.
    val names = ranked.map { unranked(it.title) }
    // Looks the cleaned titles up across the whole catalog, skipping foreign groups and items
    // without images; associateBy keeps the last match per normalised title.
    val byNorm = titled(d, names.map { normForSearch(it) }.toSet(), names.map { key3(it) }.toSet())
        .filter { it.cat !in foreignGroup }
        .associateBy { normForSearch(it.title) }
    val imdb = buildList {
        // Each ranked entry is swapped for the matching catalog item when one exists; otherwise
        // the entry itself is kept under its cleaned title, so each ranked entry yields exactly
        // one element.
        ranked.zip(names) { item, title -> add(byNorm[normForSearch(title)] ?: item.copy(title = title)) }
    }
    // Film filler band is 7.8 to 9.4 on titles passing isLatin, highest rating first.
    val known = knownTitles(d, 300).filter { it.goodRating() && it.rating >= 7.8f && isLatin(it) }
        .sortedByDescending { it.rating }
    // List entries win duplicates against filler, and the result is capped at n.
    return (imdb + known).distinctBy { normForSearch(it.title) }.take(n)
}

/** Trending = TOP MOVIES/SERIES groups plus recently added known titles, recent release years first. */
fun trending(d: BrowseData, skip: Set<String>, n: Int = 30): List<BItem> {
    // Anchored and case-insensitive, so a group name must start with TOP, whitespace, then MOVIES
    // or SERIES.
    val top = groupFilms(d, re("^\\s*TOP\\s+(MOVIES|SERIES)"))
    // Only up to 60 per provider here; titles passing isLatin come first, newest additions first
    // within each part.
    val known = knownTitles(d, 60).sortedWith(compareBy({ !isLatin(it) }, { -it.added }))
    // Cutoff from the system clock: if the current year is Y, items released in Y-1 or later count
    // as recent.
    val recent = Year.now().value - 1
    // The caller's skip set is filtered against but not added to. The stable sortedBy puts recent
    // items first without reordering within either part; a year of 0 counts as old.
    return (top + known).filter { normForSearch(it.title) !in skip }
        .distinctBy { normForSearch(it.title) }
        .sortedBy { it.year < recent }
        .take(n)
}

/**
 * Returns row title and items pairs and adds each returned item's normalised title to shown, which
 * the caller owns and may carry across calls.
 */
fun themedRows(d: BrowseData, series: Boolean, shown: MutableSet<String>): List<Pair<String, List<BItem>>> {
    // Month and day come from LocalDate.now in the system default time zone.
    val month = LocalDate.now().monthValue
    val day = LocalDate.now().dayOfMonth
    // && binds tighter than ||, so themes without a month range always pass, and ranged themes
    // pass only in their months, with month 10 further limited to day 15 onward. With the ranges
    // above, the horror row appears from day 15 to the end of month 10 and the Christmas row
    // through all of month 12.
    val themes = (if (series) SERIES_THEMES else FILM_THEMES)
        .filter { t -> t.months == null || month in t.months && !(month == 10 && day < 15) }
    // Themes run in order and each accepted row marks its titles as shown before the next theme
    // filters against them.
    return themes.mapNotNull { t ->
        val items = groupFilms(d, t.match)
            .filter { !t.latin || isLatin(it) }
            .sortedWith(compareBy({ FOREIGN.containsMatchIn(it.name) }, { -it.added }))
            .filter { normForSearch(it.title) !in shown }
            .take(24)
        // A theme with fewer than 8 unseen items is dropped and marks nothing as shown; accepted
        // rows hold at most 24 items.
        if (items.size < 8) null else { items.forEach { shown += normForSearch(it.title) }; t.title to items }
    }
}

/** True when at least 80% of the title's letters lie below U+0250 (the Latin blocks). */
fun isLatin(b: BItem): Boolean {
    // Example: a title with 10 letters needs at least 8 below U+0250; digits, spaces and
    // punctuation count on neither side.
    val letters = b.title.count { it.isLetter() }
    // A title with no letters, such as an all-digit one, counts as not Latin, so row filters using
    // isLatin drop it.
    if (letters == 0) return false
    val latin = b.title.count { it.isLetter() && it.code < 0x250 }
    return latin >= letters * 0.8
}
