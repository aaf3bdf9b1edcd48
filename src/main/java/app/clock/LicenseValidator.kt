/*
 * Checks the stored license settings and returns a LicenseResult whose code names the first check
 * that failed, or 0 when none did. The constructor needs CacheManager to exist already and builds
 * PreferenceStore and PushSessionState from its application context. validate reads the license
 * key, signature, public key and private key from PreferenceStore.getData and verifies the
 * signature. It then decodes the JSON payload and runs the version, active-state, expire-date and
 * expire-days checks in that order. readIssueTime supplies the stored issue time that the
 * expire-days check needs.
 */
package app.clock

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import app.download.model.PushSessionState
import app.storage.CacheManager
import app.storage.PreferenceStore
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

internal class LicenseValidator {
    private val config: PushSessionState
    private val preferences: PreferenceStore

    init {
        // requireInstance is called here, so CacheManager.create must have run before any
        // LicenseValidator is constructed.
        val context: Context = CacheManager.requireInstance().appContext
        this.preferences = PreferenceStore.create(context)
        this.config = PushSessionState.Factory.create(context)
    }

    /**
     * Makes sure the stored settings (license key and signature, keys) are loaded before [validate] reads them.
     */
    fun load(): LicenseValidator {
        preferences.getData()
        return this
    }

    // "ids" holds "<time>:<sha-256 hex of time + salt + time>"
    private fun readIssueTime(): Long {
        // Every rejection path here yields -1, which validate treats as an unreadable issue time:
        // a missing value, a count of parts other than two, a hash mismatch or a non-numeric time.
        val raw = preferences.getValue("ids") ?: ""
        if (TextUtils.isEmpty(raw)) return -1
        val parts = raw.split(":").toTypedArray()
        if (parts.size != 2) return -1

        val secret = parts[0] + "examplevendor" + parts[0]
        val expected = try {
            val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
            digest.reset()
            val hash = digest.digest(secret.toByteArray(charset = Charsets.UTF_8))
            // BigInteger.toString(16) gives lowercase hex with leading zeros dropped, so the
            // stored hash must be in that exact form to match.
            BigInteger(1, hash).toString(16)
        }catch (e: NoSuchAlgorithmException) {
            Logger.e("Caught NoSuchAlgorithmException during ids validation")
            "0"
        }

        if (parts[1] != expected) {
            return -1
        }
        var issueTime: Long = -1
        try {
            issueTime = parts[0].toLong()
        } catch (e: NumberFormatException) {
            Logger.e("Caught NumberFormatException whilst retrieving ids")
        }
        return issueTime
    }

    fun validate(): LicenseResult {
        val payload: String? = preferences.getData().licenseKey
        val signature: String? = preferences.getData().licenseSignature
        // Code 4 is returned when the license key or its signature is missing or blank.
        if (payload.isNullOrBlank() || signature.isNullOrBlank()) {
            return LicenseResult(4)
        } else {
            val pubKey: String? = preferences.getData().publicKey
            val bindKey: String? = preferences.getData().privateKey
            // Code 3 is returned when either key needed for the signature check is missing or
            // blank.
            if (pubKey.isNullOrBlank() || bindKey.isNullOrBlank()) {
                return LicenseResult(3)
            } else {
                val dataToSign = payload + pubKey
                val digest: String
                try {
                    // The signature must equal hmacSha256 keyed with bindKey over the NO_WRAP
                    // Base64 of payload followed by pubKey. A mismatch gives 1, and any exception
                    // from the computation gives 2.
                    digest = NetworkConfig.helper.hmacSha256(bindKey, Base64.encodeToString(dataToSign.toByteArray(charset = Charsets.UTF_8), Base64.NO_WRAP))
                    if (digest != signature) {
                        return LicenseResult(1)
                    }
                } catch (e: Exception) {
                    Logger.e("Caught " + e.javaClass.simpleName + " during license validation")
                    return LicenseResult(2)
                }

                // The payload is itself Base64 of a JSON object, which is decoded only after its
                // signature has matched.
                val decoded = String(Base64.decode(payload, Base64.NO_WRAP), charset = Charsets.UTF_8)
                var allowedVersion = ""
                var expiresMs: Long = 0
                var expiresDays: Long = 0

                try {
                    // getString and getLong throw JSONException on missing or mistyped fields, so
                    // max_sdk, expire_date and expire_days are all required; the catch returns 5.
                    val json = JSONObject(decoded)
                    allowedVersion = json.getString("max_sdk")
                    expiresMs = json.getLong("expire_date")
                    expiresDays = json.getLong("expire_days")

                    // A max_sdk of "0.0" skips the version check entirely.
                    if (allowedVersion != "0.0") {
                        val current = "5.0.2".split(".").toTypedArray()
                        val allowed = allowedVersion.split(".").toTypedArray()

                        if (allowed.isNotEmpty() && current.isNotEmpty()) {
                            Logger.d("Has Major. allowed: " + allowed[0] + " current " + current[0])
                            if (allowed[0] < current[0]) {
                                Logger.d("Allowed Major is Less")
                            } else {
                                Logger.d("Allowed Major OK")
                            }
                        }
                        if (allowed.size >= 2 && current.size >= 2) {
                            Logger.d("Has Minor. allowed: " + allowed[1] + " current " + current[1])
                            if (allowed[1] < current[1]) {
                                Logger.d("Allowed Minor is Less")
                            } else {
                                Logger.d("Allowed Minor OK")
                            }
                        }
                        // Segments are compared with String ordering. For example, max_sdk "4.9"
                        // against "5.0.2" gives "4" < "5", so code 6 is returned.
                        if ((allowed.isNotEmpty() && current.isNotEmpty() && allowed[0] < current[0])
                            || (allowed.size >= 2 && current.size >= 2 && allowed[1] < current[1])
                        ) {
                            Logger.e("License sdk version failed " + allowedVersion + " < 5.0.2")
                            return LicenseResult(6,  allowedVersion, expiresMs, expiresDays)
                        }
                    }

                    val next: PushSessionState = this.config
                    // If the config's next state is not active, code 10 is returned before any
                    // date check.
                    if (!next.next.isActive) {
                        return LicenseResult(10, allowedVersion, expiresMs, expiresDays)
                    }

                    val offset: Long = next.next.offset
                    // An expire_date of 0 or less disables this check. For example, expire_date
                    // 500 with offset 1000 gives code 7.
                    if (1 <= expiresMs && expiresMs < offset) {
                        return LicenseResult(7, allowedVersion, expiresMs, expiresDays)
                    }

                    if (expiresDays > 0) {
                        val secondsInDays = expiresDays * 24 * 60 * 60
                        val issued = readIssueTime()
                        if (issued < 0) {
                            return LicenseResult(9, allowedVersion, expiresMs, expiresDays)
                        }
                        // Example: expire_days 2 gives 172800, and offset 1000000 gives a target
                        // of 827200. An issue time of 800000 is below that target, so code 8 is
                        // returned; an issue time of 900000 passes.
                        val expiryTarget = offset - secondsInDays
                        if (expiryTarget > issued) {
                            return LicenseResult(8, allowedVersion, expiresMs, expiresDays)
                        }
                    }
                } catch (e: JSONException) {
                    return LicenseResult(5)
                }

                // Reached only when every enabled check passed; the parsed values are carried into
                // the result.
                return LicenseResult(0, allowedVersion, expiresMs, expiresDays)
            }
        }
    }
}
