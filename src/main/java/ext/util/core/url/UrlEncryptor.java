package ext.util.core.url;

/**
 * Rewrites a URL that is written into a generated manifest (the media and initialization templates of a
 * SegmentTemplate), for the local server that serves the manifest to read back.
 */
public interface UrlEncryptor {

    /**
     * The URL as it is to appear in the generated manifest. Template identifiers such as $Number$ must
     * survive, since the player fills them in.
     */
    String encrypt(String url);
}
