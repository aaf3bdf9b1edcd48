package app.clock

import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * A simple SNTP client (RFC 4330). After a successful [requestSync], [time] is the server's time in milliseconds
 * at the moment [elapsed] (a SystemClock.elapsedRealtime reading) was taken, corrected for the round trip; the
 * current time is then time() + elapsedRealtime() - elapsed().
 */
internal class SyncClient {
    private var ntpTime: Long = 0
    private var ntpTimeReference: Long = 0

    /**
     * Sends one request to [host] ("name" for the NTP port, or "name:port") and waits at most [timeout] ms for the
     * answer. Returns false, keeping the previous values, when the host cannot be reached or the answer is not usable.
     */
    fun requestSync(host: String, timeout: Int): Boolean {
        var socket: DatagramSocket? = null
        try {
            val colon = host.indexOf(':')
            val hasPort = colon > 0 && colon == host.lastIndexOf(':')
            val address = InetAddress.getByName(if (hasPort) host.substring(0, colon) else host)
            val port = if (hasPort) host.substring(colon + 1).toInt() else NTP_PORT
            socket = DatagramSocket()
            socket.soTimeout = timeout
            val buffer = ByteArray(NTP_PACKET_SIZE)
            val request = DatagramPacket(buffer, buffer.size, address, port)
            // LI 0, version 3, mode 3 (client)
            buffer[0] = (NTP_MODE_CLIENT or (NTP_VERSION shl 3)).toByte()

            val requestTime = System.currentTimeMillis()
            val requestTicks = SystemClock.elapsedRealtime()
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime)
            socket.send(request)

            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTicks = SystemClock.elapsedRealtime()
            val responseTime = requestTime + (responseTicks - requestTicks)

            val mode = buffer[0].toInt() and 0x7
            val stratum = buffer[1].toInt() and 0xff
            if (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST) {
                Logger.debug("SNTP: untrusted mode $mode from $host")
                return false
            }
            if (stratum == 0 || stratum > NTP_STRATUM_MAX) {
                Logger.debug("SNTP: untrusted stratum $stratum from $host")
                return false
            }
            val originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET)
            val receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET)
            val transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET)
            if (transmitTime == 0L) {
                Logger.debug("SNTP: zero transmit time from $host")
                return false
            }

            // clock offset = ((receive - originate) + (transmit - response)) / 2
            val clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
            ntpTime = responseTime + clockOffset
            ntpTimeReference = responseTicks
            return true
        } catch (e: Exception) {
            Logger.debug("SNTP request to $host failed: ${e.message}")
            return false
        } finally {
            socket?.close()
        }
    }

    /** Server time in milliseconds at [elapsed]. */
    fun time(): Long = ntpTime

    /** The SystemClock.elapsedRealtime reading that [time] belongs to. */
    fun elapsed(): Long = ntpTimeReference

    private fun read32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xff)
        }
        return value
    }

    /** Reads an NTP timestamp (seconds since 1900 and a binary fraction) as Java milliseconds. */
    private fun readTimeStamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        if (seconds == 0L && fraction == 0L) return 0
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L
    }

    private fun writeTimeStamp(buffer: ByteArray, offset: Int, time: Long) {
        val seconds = time / 1000L + OFFSET_1900_TO_1970
        val fraction = (time % 1000L) * 0x100000000L / 1000L
        var pos = offset
        for (shift in intArrayOf(24, 16, 8, 0)) buffer[pos++] = (seconds shr shift).toByte()
        for (shift in intArrayOf(24, 16, 8, 0)) buffer[pos++] = (fraction shr shift).toByte()
    }

    private companion object {
        const val NTP_PORT = 123
        const val NTP_PACKET_SIZE = 48
        const val NTP_MODE_CLIENT = 3
        const val NTP_MODE_SERVER = 4
        const val NTP_MODE_BROADCAST = 5
        const val NTP_VERSION = 3
        const val NTP_STRATUM_MAX = 15
        const val ORIGINATE_TIME_OFFSET = 24
        const val RECEIVE_TIME_OFFSET = 32
        const val TRANSMIT_TIME_OFFSET = 40
        // seconds from 1 January 1900 to 1 January 1970
        const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L
    }
}
