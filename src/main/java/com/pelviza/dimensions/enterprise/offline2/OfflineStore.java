package com.pelviza.dimensions.enterprise.offline2;

import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;

import org.jetbrains.annotations.NotNull;

/**
 * Storage for offline punch lists keyed by id. load and update are declared never to return null.
 */
public interface OfflineStore {
    @NotNull
    OfflinePunchList load(long id);

    void save(@NotNull SyncRecord model, @NotNull OfflineRequest request);

    @NotNull
    OfflinePunchList update(long id, @NotNull SyncRecord model, @NotNull OfflineRequest request);

    void flush();
}
