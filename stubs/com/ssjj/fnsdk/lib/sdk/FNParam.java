// Stand-in for the FN SDK's parameter holder (outside code that can't be had): a key-value map.
package com.ssjj.fnsdk.lib.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class FNParam {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void put(String key, Object value) {
        mValues.put(key, value);
    }

    public Object getObj(String key) {
        return mValues.get(key);
    }

    @Override
    public String toString() {
        return mValues.toString();
    }
}
