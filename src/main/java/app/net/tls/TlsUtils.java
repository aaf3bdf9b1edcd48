/*
 * Final class with no members, so it cannot be subclassed.
 */
package app.net.tls;

public final class TlsUtils {
}
