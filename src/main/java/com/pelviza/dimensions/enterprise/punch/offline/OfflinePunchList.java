/*
 * Collects punches in insertion order and serializes them as a JSON array of each punch's toJson
 * output. Punches whose JSON came out empty are skipped.
 */
package com.pelviza.dimensions.enterprise.punch.offline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OfflinePunchList {

    // ------------------------------------------------------------------------

    private List<OfflinePunch> punches = new ArrayList<>();

    // ------------------------------------------------------------------------

    public void addPunch(final OfflinePunch punch) {
        this.punches.add(punch);
    }

    // Returns the list itself, so changes made by callers change this object.
    public List<OfflinePunch> getPunches() {
        return this.punches;
    }

    // ------------------------------------------------------------------------

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();

        for (OfflinePunch punch : this.punches) {
            JSONObject offPunchObj = punch.toJson();

            // Only a failed toJson returns an empty object, so only failed punches are dropped
            // here.
            if (offPunchObj.length() > 0) {
                array.put(offPunchObj);
            }
        }

        return array;
    }

    // An empty list gives "[]".
    public String toJson() {
        return this.toJsonArray().toString();
    }
}
