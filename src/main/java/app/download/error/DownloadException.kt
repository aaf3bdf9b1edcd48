/*
 * Exception subclass whose only content is the message passed in.
 */
package app.download.error

class DownloadException(
    message: String
) : Exception(message)
