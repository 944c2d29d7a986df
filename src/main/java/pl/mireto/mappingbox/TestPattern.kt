/*
 * Lists the test patterns, each with an id, a Polish label and a shader index. next wraps from
 * FULL_WHITE back to NONE.
 */
package pl.mireto.mappingbox

enum class TestPattern(val id: String, val label: String, val shaderIndex: Int) {
    NONE("NONE", "Wyłączona", 0),
    GREEN_GRID("GREEN_GRID", "Zielona siatka projektora", 1),
    FULL_BLUE("FULL_BLUE", "Niebieska plansza", 2),
    FULL_WHITE("FULL_WHITE", "Pełna biel", 3);

    fun label(lang: String = "pl"): String = I18n.patternLabel(this, lang)

    fun next() = entries[(ordinal + 1) % entries.size]
    companion object {
        /**
         * The id is trimmed and matched ignoring case. A null or unknown id gives NONE.
         */
        fun fromId(id: String?) = entries.firstOrNull { it.id.equals(id?.trim(), true) } ?: NONE
    }
}
