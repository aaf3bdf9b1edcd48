package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.ILanguageSettings;

import java.util.List;

/**
 * Extends the {@link ILanguageSettings} interface to
 * add functionality for use by the engine.
 *
 */
public interface EngLanguageSettings extends ILanguageSettings {
    /**
     * Text and audio languages are kept as separate lists.
     */
    List<String> getTextLanguages();

	List<String> getAudioLanguages();
}
