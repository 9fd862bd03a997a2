/*
 * Process-wide two-level store: an outer enum picks an inner map and an inner enum key picks a
 * value. getInstance creates the single instance lazily. Inner maps are created and registered the
 * first time they are asked for, so getHashMapByKey never returns null.
 */
package com.caldavex.helpers.config;

import java.util.HashMap;

public class AppData {

    private static AppData mAppData; // singleton
    private HashMap<Enum, HashMap<Enum, Object>> mDataEnumMap = new HashMap<Enum, HashMap<Enum, Object>>();

    private AppData() { }

    public static AppData getInstance() {
        if(mAppData == null)
            mAppData = new AppData();
        return mAppData;
    }
    public HashMap<Enum, Object> getHashMapByKey(Enum hashMap) {
        HashMap<Enum, Object> out = mDataEnumMap.get(hashMap);
        if(out == null) {
            out = new HashMap<Enum, Object>();
            setHashMapForKey(hashMap, out);
        }
        return out;
    }

    /**
     * temp is never null, since missing maps are created on demand. An absent key returns null,
     * and the cast is unchecked, so a type mismatch throws where the caller assigns the result.
     */
    public <ReturnType> ReturnType getValueByMapAndKey(Enum hashMap, Enum key) {

        ReturnType out = null;
        HashMap<Enum, Object> temp = getHashMapByKey(hashMap);
        if (temp != null)
            out = (ReturnType) getHashMapByKey(hashMap).get(key);

        return out;
    }

    private void setHashMapForKey(Enum hashEnum, HashMap<Enum, Object> hashMap) {
        mDataEnumMap.put(hashEnum, hashMap);
    }
}
