/*
 * Turns a LocalDate or an epoch-millisecond timestamp into text by replacing pattern tokens with
 * numbers or with day and month names. Names come from a built-in table keyed by L.lang. A key
 * missing from the table falls back to English names from java.time. The millisecond overload
 * first converts to a local date, then calls the LocalDate overload.
 */
package com.zalrizo.desktop.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Date text in the app's UI language. */
object Dates {

    /**
     * Each constructor string is split on single spaces, so no single name may contain a space.
     * Weekday lists need 7 entries starting with Monday, and month lists need 12 starting with
     * January. A shorter list would make the index lookups in format throw.
     */
    private class Names(d: String, ds: String, m: String, ms: String) {
        /**
         * d holds the full weekday names and ds holds the short weekday names.
         */
        val d = d.split(' '); val ds = ds.split(' ')
        /**
         * m holds the full month names and ms holds the short month names.
         */
        val m = m.split(' '); val ms = ms.split(' ')
    }

    // Day/month names per UI language; any other language falls back to English.
    private val NAMES = mapOf(
        "fr" to Names(
            "lundi mardi mercredi jeudi vendredi samedi dimanche",
            "lun. mar. mer. jeu. ven. sam. dim.",
            "janvier février mars avril mai juin juillet août septembre octobre novembre décembre",
            "janv. févr. mars avr. mai juin juil. août sept. oct. nov. déc."
        ),
        "es" to Names(
            "lunes martes miércoles jueves viernes sábado domingo",
            "lun mar mié jue vie sáb dom",
            "enero febrero marzo abril mayo junio julio agosto septiembre octubre noviembre diciembre",
            "ene feb mar abr may jun jul ago sept oct nov dic"
        ),
        "de" to Names(
            "Montag Dienstag Mittwoch Donnerstag Freitag Samstag Sonntag",
            "Mo. Di. Mi. Do. Fr. Sa. So.",
            "Januar Februar März April Mai Juni Juli August September Oktober November Dezember",
            "Jan. Feb. März Apr. Mai Juni Juli Aug. Sept. Okt. Nov. Dez."
        ),
        "it" to Names(
            "lunedì martedì mercoledì giovedì venerdì sabato domenica",
            "lun mar mer gio ven sab dom",
            "gennaio febbraio marzo aprile maggio giugno luglio agosto settembre ottobre novembre dicembre",
            "gen feb mar apr mag giu lug ago set ott nov dic"
        ),
        "nl" to Names(
            "maandag dinsdag woensdag donderdag vrijdag zaterdag zondag",
            "ma di wo do vr za zo",
            "januari februari maart april mei juni juli augustus september oktober november december",
            "jan feb mrt apr mei jun jul aug sep okt nov dec"
        ),
        "pl" to Names(
            "poniedziałek wtorek środa czwartek piątek sobota niedziela",
            "pon. wt. śr. czw. pt. sob. niedz.",
            "stycznia lutego marca kwietnia maja czerwca lipca sierpnia września października listopada grudnia",
            "sty lut mar kwi maj cze lip sie wrz paź lis gru"
        ),
        "pt" to Names(
            "segunda-feira terça-feira quarta-feira quinta-feira sexta-feira sábado domingo",
            "seg ter qua qui sex sáb dom",
            "janeiro fevereiro março abril maio junho julho agosto setembro outubro novembro dezembro",
            "jan fev mar abr mai jun jul ago set out nov dez"
        ),
        "ro" to Names(
            "luni marți miercuri joi vineri sâmbătă duminică",
            "lun. mar. mie. joi vin. sâm. dum.",
            "ianuarie februarie martie aprilie mai iunie iulie august septembrie octombrie noiembrie decembrie",
            "ian. feb. mar. apr. mai iun. iul. aug. sept. oct. nov. dec."
        ),
        "tr" to Names(
            "Pazartesi Salı Çarşamba Perşembe Cuma Cumartesi Pazar",
            "Pzt Sal Çar Per Cum Cmt Paz",
            "Ocak Şubat Mart Nisan Mayıs Haziran Temmuz Ağustos Eylül Ekim Kasım Aralık",
            "Oca Şub Mar Nis May Haz Tem Ağu Eyl Eki Kas Ara"
        ),
        "ar" to Names(
            "الاثنين الثلاثاء الأربعاء الخميس الجمعة السبت الأحد",
            "الاثنين الثلاثاء الأربعاء الخميس الجمعة السبت الأحد",
            "يناير فبراير مارس أبريل مايو يونيو يوليو أغسطس سبتمبر أكتوبر نوفمبر ديسمبر",
            "يناير فبراير مارس أبريل مايو يونيو يوليو أغسطس سبتمبر أكتوبر نوفمبر ديسمبر"
        )
    )

    /**
     * The regex tries the alternatives left to right, so the longer tokens are listed first. This
     * way "EEEE" is matched whole, not as "EEE" plus a leftover "E". Any lowercase d anywhere in
     * the pattern is replaced, and other letters such as "MM" stay as literal text.
     */
    private val TOKEN = Regex("EEEE|EEE|MMMM|MMM|yyyy|d")

    /** Formats [pattern] (tokens EEEE, EEE, MMMM, MMM, yyyy, d) in the current UI language. */
    fun format(date: LocalDate, pattern: String): String = TOKEN.replace(pattern) { m ->
        val wd = date.dayOfWeek.value - 1
        // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, and monthValue runs from 1 to
        // 12. Subtracting 1 turns both into list indices, so Sunday becomes 6 and March becomes 2.
        val mo = date.monthValue - 1
        // This is null for a language not in the table, and then every name branch uses the
        // English fallback after ?:.
        val n = NAMES[L.lang]
        // The first style, FULL, serves EEEE and MMMM. The second, SHORT, serves EEE and MMM.
        val en = TextStyle.FULL to TextStyle.SHORT
        // For example, "EEE d MMM" on Sunday the 5th of March with French gives "dim. 5 mars". The
        // else branch can only be "d", and the day number is not zero-padded.
        when (m.value) {
            "yyyy" -> date.year.toString()
            "EEEE" -> n?.d?.get(wd) ?: date.dayOfWeek.getDisplayName(en.first, Locale.ENGLISH)
            "EEE" -> n?.ds?.get(wd) ?: date.dayOfWeek.getDisplayName(en.second, Locale.ENGLISH)
            "MMMM" -> n?.m?.get(mo) ?: date.month.getDisplayName(en.first, Locale.ENGLISH)
            "MMM" -> n?.ms?.get(mo) ?: date.month.getDisplayName(en.second, Locale.ENGLISH)
            else -> date.dayOfMonth.toString()
        }
    }

    /**
     * The calendar day depends on the machine's default time zone, so the same instant near
     * midnight can format as different days.
     */
    fun format(ms: Long, pattern: String): String =
        format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate(), pattern)
}
