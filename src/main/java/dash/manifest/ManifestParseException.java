package dash.manifest;

import java.io.IOException;

/**
 * Thrown when a DASH manifest can't be parsed, or none of its streams pass the track filters.
 * For the latter it tells which filters the streams matched.
 */
public class ManifestParseException extends IOException {
    private final boolean codecMatched;
    private final boolean codecFiltered;
    private final boolean resolutionMatched;
    private final boolean resolutionFiltered;

    public ManifestParseException(String message) {
        this(message, false, false, false, false);
    }

    /**
     * @param codecMatched some stream matched the desired codecs
     * @param codecFiltered some stream was left out for its codec
     * @param resolutionMatched some stream matched the desired resolutions
     * @param resolutionFiltered some stream was left out for its resolution
     */
    public ManifestParseException(String message, boolean codecMatched, boolean codecFiltered, boolean resolutionMatched, boolean resolutionFiltered) {
        super(message);
        this.codecMatched = codecMatched;
        this.codecFiltered = codecFiltered;
        this.resolutionMatched = resolutionMatched;
        this.resolutionFiltered = resolutionFiltered;
    }

    /** Some stream matched the desired codecs (whatever its resolution). */
    public boolean matchedCodecsOnly() {
        return codecMatched;
    }

    /** Some stream matched the desired resolutions (whatever its codec). */
    public boolean matchedResolutionsOnly() {
        return resolutionMatched;
    }

    /** Streams were left out for their codec and none matched. */
    public boolean noCodecMatch() {
        return codecFiltered && !codecMatched;
    }

    /** Streams were left out for their resolution and none matched. */
    public boolean noResolutionMatch() {
        return resolutionFiltered && !resolutionMatched;
    }
}
