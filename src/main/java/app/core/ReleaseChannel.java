/*
 * Lists six release channel constants that callers can switch on.
 */
package app.core;

public enum ReleaseChannel {
    GOOGLE_PLAY,
    GITHUB,
    AMAZON,
    FDROID,
    XML,
    JSON
}
