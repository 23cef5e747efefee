package com.zalrizo.desktop.data

/**
 * The catalog language of a channel.
 * Group facts are built once per group (cached).
 */
class CopyLangs(private val groupName: (String) -> String) {
    private val facts = HashMap<String, GroupFacts>()
    fun of(item: BItem): String {
        // Facts are built once per category and kept for the object's lifetime; groupName runs
        // only on the first item of each category.
        val f = facts.getOrPut(item.cat) { GroupFacts(groupName(item.cat)) }
        return versionOf(item, f).lang
    }
}
