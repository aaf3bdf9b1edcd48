package com.briridor.virtuososdk.client;

/**
 * The languages to download. Audio languages are the allowed entries, text (subtitle) languages
 * the blocked ones; with none given, every language is taken.
 */
public interface ILanguageSettings {
    /** True when the audio language is to be downloaded. */
    boolean isAllowed(String language);

    /** True when audio languages are set. */
    boolean hasAllowed();

    /** True when the text language is to be downloaded. */
    boolean isBlocked(String language);

    /** True when text languages are set. */
    boolean hasBlocked();
}
