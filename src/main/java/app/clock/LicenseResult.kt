package app.clock

import app.drm.LicenseError

internal class LicenseResult(
    val code: Int = -1,
    sdk: String? = null,
    expiry: Long = -1,
    days: Long = -1
) {
    val session: LicenseError = LicenseError()

    /**
     * session is built from this result as soon as it is constructed.
     */
    init {
        session.fromRequest(this)
    }
}
