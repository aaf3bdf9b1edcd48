/*
 * Maps integer status codes to display names. DownloadState.statusName turns a download state into
 * a constant-style name. LicenseError holds one license code copied from a LicenseResult and
 * renders it by name. newLicenseError runs a fresh LicenseValidator and returns the LicenseError
 * of its result.
 */
package app.drm;

import app.clock.LicenseResult;
import app.clock.LicenseValidator;

/**
 * Translates license error codes and download state codes into readable names.
 */
public class DrmStatus
{
    public static boolean verbose;

    public static final class DownloadState {
        /**
         * Get string representation of download status
         * @param state the state value
         * @return a string name
         */
        public static String statusName (int state) {
            // Codes missing from the switch fall to "unknown". These include 8, 16 and 18, and any
            // value below -3 or above 21.
            switch (state) {
                case 0 : return "DOWNLOAD_NOT_PENDING";
                case 1 : return "DOWNLOAD_PENDING";
                case 2 : return "DOWNLOADING";
                case 3 : return "DOWNLOAD_NETWORK_ERROR";
                case 4 : return "DOWNLOAD_REACHABILITY_ERROR";
                case 5 : return "DOWNLOAD_FILE_COPY_ERROR";
                case 6 : return "DOWNLOAD_FILE_MIME_MISMATCH";
                case 7 : return "DOWNLOAD_FILE_SIZE_MISMATCH";
                case 9 : return "DOWNLOAD_PAUSED";
                case 10 : return "DOWNLOAD_COMPLETE";
                case 11 : return "EXPIRED";
                case 12 : return "DENIED :MPD";
                case 13 : return "DENIED : MDA";
                case 14 : return "DENIED : MAD";
                case 17 : return "DENIED : COPIES";
                case 19 : return "DENIED : DRM";
                case 15 : return "DOWNLOAD_BLOCKED_AWAITING_PERMISSION";
                case 20 : return "MANIFEST_REACHABILITY_ERROR";
                case 21 : return "MANIFEST_PARSING_ERROR";
                case -1 : return "EARLY DOWNLOADING";
                case -2 : return "PARSING";
                case -3 : return "PARSE_PENDING";
                default : return "unknown";
            }
        }

    }
    /**
     * Mutable holder of a single license code. A new instance reports 0, LICENSE_OKAY, until
     * fromRequest copies a code in.
     */
    public static final class LicenseError
    {
        public int getCode() {
            return code;
        }

        private int code = 0;



        public String getCodeName()
        {
            return codeName();
        }



        /**
         * Overwrites code with the request's code and returns this same instance, so creating and
         * filling can be chained in one expression.
         */
        public LicenseError fromRequest(LicenseResult request)
        {
            code = request.getCode();
            return this;
        }


        private String codeName()
        {
            // Only codes 0 to 10 have names; any other value, including a negative one, yields
            // UNDEFINED.
            switch (code)
            {
                case 0:
                    return "LICENSE_OKAY";
                case 1:
                    return "LICENSE_VERIFY_SIG";
                case 2:
                    return "LICENSE_VERIFY_SIG_EX";
                case 3:
                    return "LICENSE_VERIFY_SIG_NO_KEYS";
                case 4:
                    return "LICENSE_NO_LICENSE";
                case 5:
                    return "LICENSE_INVALID_OBJ";
                case 6:
                    return "LICENSE_FAIL_SDK";
                case 7:
                    return "LICENSE_FAIL_DATE";
                case 8:
                    return "LICENSE_FAIL_DAY";
                case 9:
                    return "LICENSE_FAIL_DAY_TAMPER";
                case 10:
                    return "LICENSE_FAIL_NON_TRUSTED_TIME";
                default:
                    return "UNDEFINED";
            }
        }

        @Override
        public String toString()
        {
            // For code 7 this gives "LicenseError7 : [LICENSE_FAIL_DATE]", with no space between
            // the word and the number.
            return "LicenseError" + code + " : [" + codeName() + "]";
        }
    }

    /**
     * Builds a new LicenseValidator and runs validate on every call, so each call repeats the
     * validation instead of reusing an earlier result.
     */
    public static LicenseError newLicenseError()
    {
        LicenseValidator validator = new LicenseValidator();
        return validator.validate().getLicenseError();
    }
}
