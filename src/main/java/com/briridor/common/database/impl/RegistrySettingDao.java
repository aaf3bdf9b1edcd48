/*
 * Declares lookup by key, batch insert and update, a full list, and a Flow over RegistryEntry
 * settings.
 */
package com.briridor.common.database.impl;

import app.sdk.data.model.RegistryEntry;

import java.util.List;

public interface RegistrySettingDao {

    RegistryEntry getByKey(String key);

    void update(RegistryEntry... settings);

    void insert(RegistryEntry... settings);

    List<RegistryEntry> getAll();

    kotlinx.coroutines.flow.Flow<List<RegistryEntry>> observeAll();
}
