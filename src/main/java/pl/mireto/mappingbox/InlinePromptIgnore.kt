package pl.mireto.mappingbox

// Callback for an inline prompt whose input is ignored.
internal object InlinePromptIgnore : Function1<String, Nothing?> {
    /**
     * Always returns null, whatever the prompt input was.
     */
    override fun invoke(p1: String): Nothing? = null
}
