// Stand-in for the store SDK factory's parameter holder (billing, not rebuilt): a key-value map.
package com.ssjj.common.thrid_sdk_factory;

import java.util.HashMap;
import java.util.Map;

public class FNThirdSdkParams {
    private final Map<String, Object> mValues = new HashMap<>();

    public interface TransformCallback {
        void onCallback(int code, String msg, FNThirdSdkParams params);
    }

    public void add(String key, Object value) {
        mValues.put(key, value);
    }

    public String get(String key) {
        Object value = mValues.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public Object getObj(String key) {
        return mValues.get(key);
    }
}
