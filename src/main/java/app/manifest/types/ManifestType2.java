/*
 * Enumerates six manifest kinds, from master and bitrate playlists to application ones.
 */
package app.manifest.types;

public enum ManifestType2 {
    ManifestTypeMaster,
    ManifestTypeBitrate,
    ManifestTypeAudio,
    ManifestTypeCC,
    HlsManifestTypeIframe,
    ManifestTypeApplication
}
