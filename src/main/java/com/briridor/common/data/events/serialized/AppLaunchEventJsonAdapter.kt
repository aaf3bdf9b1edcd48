/*
 * Converts AppLaunchEvent objects to and from JSON objects through Moshi, mapping sixteen
 * snake_case JSON names to the sixteen constructor parameters. fromJson matches each name against
 * a prebuilt options table and hands the value to a shared String, Boolean, Long or
 * AppLaunchEventData adapter. It also records, in a bit mask, which parameters that have defaults
 * were seen. When all of them were seen it calls the constructor directly; otherwise it uses
 * reflection to call the constructor that takes the mask and fills in defaults, and it caches that
 * constructor across calls. toJson writes all sixteen names in a fixed order.
 */
package com.briridor.common.data.events.serialized

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppLaunchEventJsonAdapter (moshi: Moshi) : JsonAdapter<AppLaunchEvent>() {
    /**
     * Order matters: selectName returns the position of the matched name in this list, and the
     * when branches in fromJson rely on those positions, so inserting or reordering names means
     * renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("app_launch_app_id",
        "app_launch_app_version",
        "sdk_build",
        "sdk_build_date",
        "sdk_build_info",
        "sdk_build_version",
        "event_data",
        "event_name",
        "event_custom",
        "uuid",
        "timestamp",
        "user_id",
        "application_state",
        "device_type",
        "operating_system",
        "bearer")
    /**
     * One instance serves every String property for both reading and writing; any null it returns
     * while reading is rejected by the callers below.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "appLaunchAppId")
    /**
     * The value under event_data is decoded and encoded by the adapter Moshi supplies for
     * AppLaunchEventData.
     */
    private val extraDataAdapter: JsonAdapter<AppLaunchEventData> = moshi.adapter(AppLaunchEventData::class.java,
        emptySet(), "extraData")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "custom")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "timestamp")

    /**
     * Volatile so a constructor looked up on one thread is visible to others; if two threads race,
     * both look it up and one store wins, which only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AppLaunchEvent>? = null

    /**
     * Keys may arrive in any order, and a repeated key keeps its last value because each branch
     * simply reassigns its variable.
     */
    override fun fromJson(reader: JsonReader): AppLaunchEvent? {
        // custom and timestamp start at placeholder values because the mask constructor needs a
        // value in every primitive slot; when their key is absent, their mask bit stays set and
        // the class default replaces the placeholder.
        var custom: Boolean? = false
        var appLaunchAppId: String? = null
        var appLaunchAppVersion: String? = null
        var sdkBuild: String? = null
        var sdkBuildDate: String? = null
        var sdkBuildInfo: String? = null
        var sdkBuildVersion: String? = null
        var extraData: AppLaunchEventData? = null
        var event: String? = null
        var uuid: String? = null
        var timestamp: Long? = 0L
        var userId: String? = null
        // Starts with all 32 bits set; each of the nine parameters at positions 7 to 15 clears bit
        // n when its key is read, e.g. event_name at position 7 clears 0x80. Positions 0 to 6 get
        // no bit because they have no default and are null-checked after the loop.
        var mask0 = -1
        var appState: String? = null
        var os: String? = null
        var deviceType: String? = null
        var bearer: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name: skip it together with its value.
                    reader.skipName()
                    reader.skipValue()
                }

                // A key that is present with a JSON null value fails here through unexpectedNull,
                // which is a separate error from the missingProperty raised later when the key
                // never appeared.
                0 -> appLaunchAppId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appLaunchAppId", "app_launch_app_id", reader)

                1 -> appLaunchAppVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appLaunchAppVersion", "app_launch_app_version", reader)


                2 -> sdkBuild = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sdkBuild", "sdk_build", reader)

                3 -> sdkBuildDate = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sdkBuildDate", "sdk_build_date", reader)

                4 -> sdkBuildInfo = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sdkBuildInfo", "sdk_build_info", reader)

                5 -> sdkBuildVersion = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("sdkBuildVersion", "sdk_build_version", reader)

                6 -> extraData = extraDataAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("extraData", "event_data", reader)

                7 -> {
                    event = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("event", "event_name", reader)
                    mask0 = mask0 and 0x80.inv()
                }

                8 -> {
                    custom =
                            booleanAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("custom", "event_custom", reader)
                    mask0 = mask0 and 0x100.inv()
                }


                9 -> {
                    uuid = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("uuid", "uuid", reader)
                    mask0 = mask0 and 0x200.inv()
                }

                10 -> {
                    timestamp =
                            longAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("timestamp", "timestamp", reader)
                    mask0 = mask0 and 0x400.inv()
                }

                11 -> {
                    userId = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("userId", "user_id", reader)
                    mask0 = mask0 and 0x800.inv()

                }

                12 -> {
                    appState =
                            stringAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("appState", "application_state", reader)
                    mask0 = mask0 and 0x1000.inv()

                }

                13 -> {
                    deviceType =
                            stringAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("deviceType", "device_type", reader)
                    mask0 = mask0 and 0x2000.inv()

                }


                14 -> {
                    os =
                            stringAdapter.fromJson(reader)
                                    ?: throw Util.unexpectedNull("os", "operating_system", reader)
                    mask0 = mask0 and 0x4000.inv()

                }
                15 -> {
                    bearer = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("bearer", "bearer", reader)
                    mask0 = mask0 and 0x8000.inv()

                }
            }
        }
        // Consumes the closing brace, so the reader is left just after this object.
        reader.endObject()
        // 0xffff007f is -1 with bits 7 to 15 cleared, which is reached only when all nine keys
        // that have defaults were read. If uuid is absent, for example, bit 0x200 stays set and
        // mask0 is 0xffff027f, so the else branch runs and the class default supplies uuid.
        return if (mask0 == 0xffff007f.toInt()) {
            // Every parameter with a default value was read, so the constructor can be invoked directly.
            AppLaunchEvent(
                    appLaunchAppId ?: throw Util.missingProperty("appLaunchAppId", "app_launch_app_id", reader),
                    appLaunchAppVersion ?: throw Util.missingProperty("appLaunchAppVersion",
                            "app_launch_app_version", reader),
                    sdkBuild ?: throw Util.missingProperty("sdkBuild", "sdk_build", reader),
                    sdkBuildDate ?: throw Util.missingProperty("sdkBuildDate", "sdk_build_date", reader),
                    sdkBuildInfo ?: throw Util.missingProperty("sdkBuildInfo", "sdk_build_info", reader),
                    sdkBuildVersion ?: throw Util.missingProperty("sdkBuildVersion", "sdk_build_version", reader),
                    extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                    event as String,
                    custom!!,
                    uuid as String,
                    timestamp!!,
                    userId as String,
                    appState as String,
                    deviceType as String,
                    os as String,
                    bearer as String
            )
        } else {
            // The signature is the sixteen property types, then an Int for the mask and the marker
            // type, which matches the Kotlin synthetic constructor that applies default arguments;
            // it is resolved once and then reused from constructorRef.
            val constructor = this.constructorRef ?: AppLaunchEvent::class.java.getDeclaredConstructor(
                    String::class.java, String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, AppLaunchEventData::class.java, String::class.java,
                    Boolean::class.javaPrimitiveType, String::class.java, Long::class.javaPrimitiveType,
                    String::class.java, String::class.java, String::class.java, String::class.java,
                    String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // Required properties still throw missingProperty here; the others are passed as read,
            // which may be null or a placeholder, and the constructor ignores each one whose mask
            // bit is set.
            constructor.newInstance(
                    appLaunchAppId ?: throw Util.missingProperty("appLaunchAppId", "app_launch_app_id", reader),
                    appLaunchAppVersion ?: throw Util.missingProperty("appLaunchAppVersion",
                            "app_launch_app_version", reader),
                    sdkBuild ?: throw Util.missingProperty("sdkBuild", "sdk_build", reader),
                    sdkBuildDate ?: throw Util.missingProperty("sdkBuildDate", "sdk_build_date", reader),
                    sdkBuildInfo ?: throw Util.missingProperty("sdkBuildInfo", "sdk_build_info", reader),
                    sdkBuildVersion ?: throw Util.missingProperty("sdkBuildVersion", "sdk_build_version", reader),
                    extraData ?: throw Util.missingProperty("extraData", "event_data", reader),
                    event,
                    custom,
                    uuid,
                    timestamp,
                    userId,
                    appState,
                    deviceType,
                    os,
                    bearer,
                    mask0, // mask
                    /* DefaultConstructorMarker */ null

            )
        }
    }

    /**
     * Only non-null values are accepted; every property is written, including those that have
     * defaults, so the output always carries all sixteen keys in this order.
     */
    override fun toJson(writer: JsonWriter, value: AppLaunchEvent?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("app_launch_app_id")
        stringAdapter.toJson(writer, value.appLaunchAppId)
        writer.name("app_launch_app_version")
        stringAdapter.toJson(writer, value.appLaunchAppVersion)
        writer.name("sdk_build")
        stringAdapter.toJson(writer, value.sdkBuild)
        writer.name("sdk_build_date")
        stringAdapter.toJson(writer, value.sdkBuildDate)
        writer.name("sdk_build_info")
        stringAdapter.toJson(writer, value.sdkBuildInfo)
        writer.name("sdk_build_version")
        stringAdapter.toJson(writer, value.sdkBuildVersion)
        writer.name("event_data")
        extraDataAdapter.toJson(writer, value.extraData)
        writer.name("event_name")
        stringAdapter.toJson(writer, value.event)
        writer.name("event_custom")
        booleanAdapter.toJson(writer, value.custom)
        writer.name("uuid")
        stringAdapter.toJson(writer, value.uuid)
        writer.name("timestamp")
        longAdapter.toJson(writer, value.timestamp)
        writer.name("user_id")
        stringAdapter.toJson(writer, value.userId)
        writer.name("application_state")
        stringAdapter.toJson(writer, value.appState)
        writer.name("device_type")
        stringAdapter.toJson(writer, value.deviceType)
        writer.name("operating_system")
        stringAdapter.toJson(writer, value.os)
        writer.name("bearer")
        stringAdapter.toJson(writer, value.bearer)
        writer.endObject()
    }

    /**
     * The 36 is only an initial capacity for the StringBuilder; the resulting text is always the
     * same.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("AppLaunchEvent").append(')')
    }
}
