package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.IMimeTypeSettings;

import java.util.ArrayList;

/**
 * Extends the {@link IMimeTypeSettings} interface to
 * add functionality for use by the engine.
 *
 */
public interface EngMimeTypeSettings extends IMimeTypeSettings {
     /**
      * Decides per mime type, given a personality mask, base protocol and languages to exclude.
      */
     boolean isMimeTypeAllowed(int mimeType, int personalityMask, String baseProtocol, ArrayList<String> exclusionLanguages);
}
