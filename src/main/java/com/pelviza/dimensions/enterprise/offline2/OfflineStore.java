package com.pelviza.dimensions.enterprise.offline2;

import com.pelviza.dimensions.enterprise.punch.offline.OfflinePunchList;
import com.pelviza.dimensions.enterprise.punch.offline.OfflineRequest;
import com.pelviza.dimensions.enterprise.punch.offline.SyncRecord;

import org.jetbrains.annotations.NotNull;

/**
 * Storage for offline punch lists of the current user or of a server's user. The getters are
 * declared never to return null.
 */
public interface OfflineStore {
    @NotNull
    OfflinePunchList getCurrentUserPunches(long serverTime);

    void removeUserPunchesForServer(@NotNull SyncRecord model, @NotNull OfflineRequest request);

    @NotNull
    OfflinePunchList getUserPunchesForServer(long serverTime, @NotNull SyncRecord model, @NotNull OfflineRequest request);

    void removeCurrentUserPunches();
}
