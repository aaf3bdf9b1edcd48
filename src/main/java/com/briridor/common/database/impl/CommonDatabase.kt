package com.briridor.common.database.impl

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.clock.SingletonHolder2
import app.events.Event
import app.drm.data.ServerSettings
import app.sdk.data.model.RegistryEntry

/**
 * Room database holding the common events and settings
 */
@Database(entities = [RegistryEntry::class, Event::class, ServerSettings::class], version = 2, exportSchema = false)
abstract class CommonDatabase : RoomDatabase() {

    /**
     * Returns the [EventDao] for interacting with events.
     *
     * @return An [EventDao].
     */
    abstract fun getServerSettingsDao(): EventDao

    /**
     * Returns the [RegistrySettingDao] for interacting with registry settings.
     *
     * @return An [RegistrySettingDao].
     */
    abstract val eventDao: RegistrySettingDao

    /**
     * Returns the [SettingsStore] for interacting with settings.
     *
     * @return An [SettingsStore].
     */
    abstract val settingsDao: SettingsStore

    /**
     * There is one instance per process, built from the application context so that no
     * shorter-lived context is kept. Version 1 upgrades through MIGRATION_1_2. Any version change
     * without a matching migration drops and recreates every table.
     */
    companion object : SingletonHolder2<CommonDatabase, Context>({
        Room.databaseBuilder(it.applicationContext, CommonDatabase::class.java, "acme_common_db")
            .fallbackToDestructiveMigration()
            .addMigrations(MIGRATION_1_2)
            .build()
    })
}
