/*
 * Holds one period's start time, duration, optional base URL and attribute map, and compares by
 * value, so two periods with the same fields are equal and hash alike.
 */
package app.dash

class DashPeriod(
    val startMs:Long,
    val durationMs:Long,
    var baseUrl:String? = null,
    var attributes:Map<String,String>? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DashPeriod) return false

        if (startMs != other.startMs) return false
        if (durationMs != other.durationMs) return false
        if (baseUrl != other.baseUrl) return false
        // Map equality is by entries, so the kind of map and its order do not matter.
        if (attributes != other.attributes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startMs.hashCode()
        result = 31 * result + durationMs.hashCode()
        // A null base URL or attribute map adds 0, matching equals, which treats two nulls as
        // equal.
        result = 31 * result + (baseUrl?.hashCode() ?: 0)
        result = 31 * result + (attributes?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DashPeriod(startMs=$startMs, durationMs=$durationMs, baseUrl=$baseUrl, attributes=$attributes)"
    }
}
