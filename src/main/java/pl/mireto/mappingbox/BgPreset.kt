package pl.mireto.mappingbox

/**
 * Preset tła GUI. Każdy preset ma stabilne [id] (do persystencji)
 * i [hex] (kolor w formacie #RRGGBB).
 */
enum class BgPreset(val id: String, val label: String, val hex: String) {
    BLACK("BLACK", "Czarny", "#000000"),
    WARM_AMBER("WARM_AMBER", "Ciepły bursztyn", "#1E1608"),
    WARM_SAND("WARM_SAND", "Ciepły szary / Piaskowy", "#24201A"),
    NEUTRAL_GRAY("NEUTRAL_GRAY", "Neutralny szary", "#181818"),
    LIGHT_GRAY("LIGHT_GRAY", "Jasny szary", "#2A2A2A"),
    COOL_STONE("COOL_STONE", "Chłodny kamień", "#10161E");

    /** Następny preset w kolejności deklaracji (zapętlenie). */
    fun next(): BgPreset {
        val vals = entries
        return vals[(ordinal + 1) % vals.size]
    }

    /** Etykieta preseta w zadanym języku (przez [I18n]). */
    fun label(lang: String = "pl"): String = I18n.bgPresetLabel(hex, lang)

    companion object {
        /** Po stabilnym [id] (case-insensitive, po [trim]); null gdy nieznane lub null. */
        fun fromId(id: String?): BgPreset? {
            val key = id?.trim() ?: return null
            return entries.firstOrNull { it.id.equals(key, ignoreCase = true) }
        }

        /** Po znormalizowanym hex; null gdy hex nie pasuje do żadnego preseta. */
        fun fromHex(hex: String?): BgPreset? {
            val norm = BetaFeatures.normalizeHexColor(hex) ?: return null
            return entries.firstOrNull { it.hex == norm }
        }
    }
}
