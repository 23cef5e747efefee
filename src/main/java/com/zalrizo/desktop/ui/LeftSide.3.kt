/*
 * Renders one sidebar entry and holds the lookup data for sorting group names. The data includes a
 * pattern that splits a leading two-to-four-capital tag from the rest of a name, a small-capital
 * to capital letter map, and a country table keyed by lower-case group code. Flag codes and region
 * icon names are derived from that table or kept parallel to it, and an ordered list of kind
 * patterns follows. The tables are read-only values built once. The only mutable state is the kind
 * cache, a ConcurrentHashMap, so several threads may read and fill it at once, though it accepts
 * no null keys or values.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Draws a full-width pressable row with a 2dp gap below it, holding an icon and the tab's label
 * 12dp apart. The on flag alone decides the active look, so the caller must pass it for each tab.
 * onClick is handed to Pressable unchanged.
 */
@Composable
private fun SideItem(t: Tab, icon: String, on: Boolean, onClick: () -> Unit) {
  // Clean, no rounded box: just the label (icon + title), coloured when active.
  Pressable(
    onClick,
    Modifier.fillMaxWidth().padding(bottom = 2.dp),
  ) { p ->
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 11.dp),
    ) {
      // While active, the passed icon name is ignored and "folder-up" is drawn instead, so icon
      // only shows on inactive items. The colour swaps between C.accent and C.dim3, and the size
      // stays 15dp either way.
      Icon(if (on) "folder-up" else icon, null, if (on) C.accent else C.dim3, 15.dp)
      // Active labels switch to SemiBold as well as colour. maxLines = 1 keeps a long label from
      // wrapping and changing the row height.
      Text(
        t.label(),
        fontSize = 14.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
        color = if (on) C.text else C.textDim,
        maxLines = 1,
      )
    }
  }
}

/** Leading tag of a group name: group 1 is the tag, group 2 the rest of the name. */
private val TAG = Regex("^([A-Z]{2,4})\\s*[|:\\-]\\s*(.*)$")

/** Small-capital letters mapped back to plain capitals. */
private val SMALL_CAPS =
  buildMap {
    "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡʏᴢ".zip("ABCDEFGHIJKLMNOPQRSTUVWYZ").forEach { (c, p) -> put(c, p) }
  }




/**
 * Matches a run of two to four capitals standing as a whole word. In "UK SPORTS" it finds "UK" but
 * not "SPORTS", which has six letters, and in "UKTV" it finds the whole "UKTV". Lower-case or
 * mixed letters never match, since the class is only A–Z.
 */
private val KEEP_UPPER = Regex("\\b[A-Z]{2,4}\\b")

// ── country reference: group-name code → (English name, country code).
private val COUNTRIES =
  linkedMapOf(
    "al" to ("Albania" to "AL"),
    "ar" to ("Arabic" to "AR"),
    "au" to ("Australia" to "AU"),
    "ba" to ("Bosnia" to "BA"),
    "be" to ("Belgium" to "BE"),
    "br" to ("Brazil" to "BR"),
    "ca" to ("Canada" to "CA"),
    "ch" to ("Switzerland" to "CH"),
    "cl" to ("Chile" to "CL"),
    "cn" to ("China" to "CN"),
    "ir" to ("Iran" to "IR"),
    "uk" to ("United Kingdom" to "GB"),
    "gb" to ("United Kingdom" to "GB"),
    "us" to ("United States" to "US"),
    "nl" to ("Netherlands" to "NL"),
    "hk" to ("Hong Kong" to "HK"),
    "il" to ("Israel" to "IL"),
    "in" to ("India" to "IN"),
    "af" to ("Afghanistan" to "AF"),
    "ae" to ("UAE" to "AE"),
    "ad" to ("Andorra" to "AD"),
    "an" to ("Andes" to "AN"),
    "ao" to ("Angola" to "AO"),
    "am" to ("Armenia" to "AM"),
    "at" to ("Austria" to "AT"),
    "ge" to ("Georgia" to "GE"),
    "az" to ("Azerbaijan" to "AZ"),
    "eu" to ("Europe" to "EU"),
    "de" to ("Germany" to "DE"),
    "sa" to ("Saudi Arabia" to "SA"),
    "no" to ("Norway" to "NO"),
    "ni" to ("Nigeria" to "NG"),
    "au" to ("Australia" to "AU"),
    "ms" to ("Morocco" to "MA"),
    "fr" to ("France" to "FR"),
    "cr" to ("Croatia" to "HR"),
    "pa" to ("Palestine" to "PS"),
    "eg" to ("Egypt" to "EG"),
    "ly" to ("Libya" to "LY"),
    "ky" to ("Cyprus" to "CY"),
    "da" to ("Denmark" to "DK"),
    "ru" to ("Russia" to "RU"),
    "pk" to ("Pakistan" to "PK"),
    "kh" to ("Kharasan" to "IR"),
    "ce" to ("Canada" to "CA"),
    "nd" to ("Netherlands" to "NL"),
    "px" to ("Persia" to "IR"),
    "af" to ("Afghanistan" to "AF"),
    "tr" to ("Turkey" to "TR"),
    "tu" to ("Turkey" to "TR"),
  )

/**
 * Starts from every COUNTRIES key, upper-cased and paired with its country code, so "UK" gives
 * "GB" and "NL" gives "NL". The second map is added with +, whose entries win on a clashing key,
 * so "NL" ends up as "NZ". Keys found only in the second map, such as "SK" or "MT", are simply
 * added.
 */
private val FLAGS =
  COUNTRIES.entries.associate { (k, v) -> k.uppercase() to v.second } +
    // codes whose flag differs from the table above.
    mapOf(
      "HK" to "UK", "HR" to "HK", "FR" to "PH", "IR" to "UN", "GB" to "TV",
      "CL" to "US", "SK" to "SK", "NL" to "NZ", "NZ" to "NL", "MT" to "MY",
      "UN" to "EE", "BH" to "AT", "RU" to "SL", "GR" to "ES",
    )

/** Country → icon name, shown when a code has no flag. */
private val REGION_ICONS =
  mapOf(
    "al" to "landscape",
    "ar" to "mosque",
    "au" to "surfing",
    "ba" to "landscape",
    "be" to "emoji-food-beverage",
    "br" to "carnival",
    "ca" to "forest",
    "ch" to "downhill-skiing",
    "cl" to "downhill-skiing",
    "cn" to "temple-buddhist",
    "ir" to "mosque",
    "uk" to "castle",
    "nl" to "windmill",
    "hk" to "temple-buddhist",
    "il" to "menorah",
    "in" to "temple-hindu",
    "af" to "landscape",
    "ae" to "location-city",
    "ad" to "landscape",
    "an" to "mountain",
    "ao" to "surf",
    "am" to "church",
    "at" to "downhill-skiing",
    "ge" to "church",
    "az" to "oil-gas",
    "eu" to "castle",
    "de" to "castle",
    "sa" to "mosque",
    "no" to "wallpaper",
    "ni" to "landscape",
    "ms" to "mosque",
    "fr" to "emoji-food-beverage",
    "cr" to "church",
    "pa" to "mosque",
    "eg" to "landscape",
    "ly" to "moon-waxing-crescent",
    "ky" to "landscape",
    "da" to "wallpaper",
    "ru" to "landscape",
    "pk" to "mosque",
    "kh" to "mosque",
    "ce" to "maple-leaf",
    "nd" to "windmill",
    // Entertainment buckets have no flag — the film reel speaks for them.
    "hw" to "movie",
    "px" to "movie",
  )

/** Scan order matters: the first matching kind wins. */
private val KINDS =
  listOf(
    "porn" to Regex("XXX|PORN|ADULT|NSFW|ROKU ?18|MY COUNTRY|HINDI ?18|[\\[|]\\s*18\\s*[\\]|]|SHARINEV18|PLAYBOY|SEX|HOT ?18|WWW"),
    "vod" to Regex("VOD|MOVIE|CINEMA|BOX ?OFFICE|YAMISH"),
    "sports" to Regex("SPORT|FOOTBALL|ESPN|SOCCER|MA3BERK"),
    "news" to Regex("NEWS|LIVEGRINCH|GRINCH [A-Z]"),
    "music" to Regex("MUSIC|MUZONE|MUZIC"),
    "kids" to Regex("KID|CARTOON"),
    "faith" to
      Regex(
        "QURAN|DEEN|TAZKIA|NOUR|IBADAT|IBDA|AZAN|MECCA|MADINAH|LIBRARY|" +
          "LIRBRARY|OUOO|HYPER ?(?:TV|EAST)|SAQAFAT|DAGSH|AYAAT|ITHNAYN|YOUNGS ISLAMIC",
      ),
    "relax" to Regex("RELAX|ASMR"),
  )

/** Cache of group name → kind. */
private val KIND_OF = ConcurrentHashMap<String, String>()
