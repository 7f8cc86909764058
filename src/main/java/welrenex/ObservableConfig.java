/*
 * Holds a private copy of string settings and notifies registered observers of changes, with every
 * method under the instance lock, so observers run while it is held. A new observer first receives
 * every current value with a null old value. Each putValue then reports key, new and previous
 * value to every observer, even when the value is unchanged.
 */
package welrenex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ObservableConfig {
    private final Map<String,String> values;
    private Set<ConfigObserver> observers = new HashSet<>();

    public ObservableConfig(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    public synchronized String getValue(String key){
        return values.get(key);
    }

    public synchronized Map<String, String> getAllValues(){
        return new HashMap<>(values);
    }
    
    public synchronized void addObserver(ConfigObserver obs){
        observers.add(obs);
        for(Map.Entry<String, String> e: values.entrySet()){
            obs.onValueChanged(e.getKey(), e.getValue(), null);
        }
    }
    
    public synchronized void putValue(String key, String value){
        String old = values.get(key);
        values.put(key, value);
        for(ConfigObserver obs: observers){
            obs.onValueChanged(key, value, old);
        }
    }
}
