/*
 * Wraps a representation's attribute map with a generated UUID and a manifest type, and reads
 * bandwidth and id from the attributes.
 */
package app.dash

import app.manifest.types.ManifestType2
import java.util.UUID

open class DashRepresentation(
    val uuid : String = UUID.randomUUID().toString(),
    var manifestType: ManifestType2 = ManifestType2.ManifestTypeBitrate,
    var attributes:Map<String,String> = emptyMap()) {

    open fun attachStreamItem(streamItem: DashStreamItem){

    }

    fun getBandwidth():Int{
        // A missing bandwidth gives 0, while a non-numeric one makes toInt throw
        // NumberFormatException.
        return (attributes["bandwidth"]?.toInt() ?: 0 )
    }

    fun  getId():String{
        return attributes["id"] ?: throw IllegalStateException("Representation without ID")
    }
}
