package app.clock

import app.drm.DrmStatus.LicenseError

internal class LicenseResult(
    val code: Int = -1,
    sdk: String? = null,
    expiry: Long = -1,
    days: Long = -1
) {
    val licenseError: LicenseError = LicenseError()

    /** The readable name of [code], e.g. "LICENSE_NO_LICENSE" for 4. */
    val codeName: String
        get() = licenseError.codeName

    /**
     * licenseError is built from this result as soon as it is constructed.
     */
    init {
        licenseError.fromRequest(this)
    }
}
