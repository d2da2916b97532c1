package sqlutil

/**
 * Builds the "?" list of an SQL "IN (...)" clause, so that the values go in as selection args.
 */
class PlaceholderBuilder {
    /** One "?" per value, comma separated: 3 gives "?,?,?", 0 gives "". */
    fun buildPlaceholders(count: Int): String = List(count) { "?" }.joinToString(",")
}
