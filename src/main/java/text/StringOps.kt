package text

object StringOps {
    /** The part of [value] after its last '.', or [missingDelimiterValue] when it has none. */
    @JvmStatic
    fun extract(value: String, missingDelimiterValue: String): String? = value.substringAfterLast('.', missingDelimiterValue)
}
