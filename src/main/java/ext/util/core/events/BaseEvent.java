package ext.util.core.events;

import ext.util.core.url.UrlEncryptor;

/**
 * Access to the URL encryptor used when generated manifests are written.
 */
public final class BaseEvent {

    /**
     * The local server serves manifest URLs as they are written, so URLs are kept unchanged.
     */
    private static final UrlEncryptor URL_ENCRYPTOR = url -> url;

    private BaseEvent() {}

    public static UrlEncryptor getUrlEncryptor() {
        return URL_ENCRYPTOR;
    }
}
