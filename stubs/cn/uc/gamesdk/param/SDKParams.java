// Stand-in for the game-platform SDK's parameter map (cn.uc.gamesdk); only the members the code calls.
package cn.uc.gamesdk.param;

import java.util.HashMap;
import java.util.Map;

public class SDKParams {
    private final Map<String, Object> values = new HashMap<>();

    public SDKParams() {
    }

    public SDKParams(SDKParams other) {
        values.putAll(other.values);
    }

    public SDKParams put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public SDKParams putAll(Map<String, Object> map) {
        values.putAll(map);
        return this;
    }

    public Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        return value != null ? value : defaultValue;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
