/*
 * Groups a title's candidate versions by language and chooses which one to play. The lazy
 * languages grouping is built once and shared by pick and preferred. main, pick and preferred each
 * step down through fallbacks that avoid CAM and original-audio versions, and they end in first(),
 * so versions must not be empty.
 */
package com.zalrizo.desktop.data

/** 同一作品下的全部版本 + 分组/选择。 */
class TitleFamily(val versions: List<Version>) {
    /** 语言分组（语言代码 → 按画质排序的版本）。 */
    val languages: List<Pair<String, List<Version>>> by lazy {
        // Languages listed in LANG_ORDER come first in that order, and unlisted ones follow at
        // rank 99 sorted by langName; within a group, qualities missing from QUALITY_ORDER rank 9,
        // after the listed ones.
        versions.groupBy { it.lang }.toList().sortedWith(
            compareBy<Pair<String, List<Version>>>(
                { val i = LANG_ORDER.indexOf(it.first); if (i < 0) 99 else i },
                { langName(it.first) }
            )
        ).map { (l, v) -> l to v.sortedBy { QUALITY_ORDER.indexOf(it.quality).let { i -> if (i < 0) 9 else i } } }
    }

    /** 主版本：优先英文非原声、排除 CAM。 */
    val main: BItem
        get() = (versions.firstOrNull { it.lang == "en" && !it.original && it.quality != "CAM" }
            ?: versions.firstOrNull { it.lang == "en" && it.quality != "CAM" }
            ?: versions.firstOrNull { it.quality != "CAM" }
            ?: versions.first()).item

    fun of(id: Int): Version? = versions.firstOrNull { it.item.id == id }

    /** played 中第一个能匹配到的版本。 */
    fun lastPlayed(played: List<Int>): Version? =
        played.firstNotNullOfOrNull { of(it) }

    /**
     * 点某张卡的解析：[want] 非空且有该语言 → 用该语言；否则用被点那张的语言。
     * 语言相同且被点的那张不是 CAM/原声时直接用它，否则落到该语言最佳。
     */
    fun pick(want: String, clicked: Int): Version {
        // An unknown clicked id falls back to the first version.
        val c = of(clicked) ?: versions.first()
        // want wins only if a group exists for it, e.g. want "fr" with no French versions keeps
        // the clicked card's language.
        val lang = if (want.isNotEmpty() && languages.any { it.first == want }) want else c.lang
        return if (lang == c.lang && c.quality != "CAM" && !c.original) c else preferred(lang)
    }

    /** 该语言下最佳版本：优先非 CAM 且非原声。 */
    fun preferred(lang: String): Version {
        // A language with no group returns the first version instead of failing.
        val group = languages.firstOrNull { it.first == lang }?.second ?: return versions.first()
        return group.firstOrNull { it.quality != "CAM" && !it.original }
            ?: group.firstOrNull { it.quality != "CAM" }
            ?: group.first()
    }
}
