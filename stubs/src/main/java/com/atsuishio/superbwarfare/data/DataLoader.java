// Stand-in for Superb Warfare (not served): the data files SBW loaded, by folder ("sbw/vehicles"...), each by id.
package com.atsuishio.superbwarfare.data;

import java.util.HashMap;
import java.util.Map;
import com.google.gson.Gson;

public final class DataLoader {
    public static final DataLoader INSTANCE = new DataLoader();
    public static final Gson GSON = new Gson();

    private final Map<String, GeneralData<?>> loadedData = new HashMap<>();

    private DataLoader() {}

    public Map<String, GeneralData<?>> getLOADED_DATA() { return loadedData; }

    /** The files of one folder, by id. */
    public static class GeneralData<T> {
        private final Map<String, T> dataMap = new HashMap<>();

        public Map<String, T> getDataMap() { return dataMap; }
    }
}
