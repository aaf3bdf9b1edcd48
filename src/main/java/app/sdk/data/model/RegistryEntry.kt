package app.sdk.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key-value row of common_registry_settings.
 */
@Entity(tableName = "common_registry_settings")
data class RegistryEntry(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    @ColumnInfo(name = "registry_key")
    val key: String,
    @ColumnInfo(name = "registry_value")
    val value: String?
)
