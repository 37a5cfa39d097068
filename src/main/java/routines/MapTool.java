package routines;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MapTool {
	
	/**
	 * add Key and POJO Object to java.util.Map<br/>
	 * 
	 * @param m					target HashMap, in case of null crated a new one with initial Size of 5
	 * @param key				
	 * @param val
	 * @return					the map, will be created if it did not yet exist
	 */
    public static final <K,V> Map<K,V> addToMap(Map<K,V> m, K key, V val) {
        // A load factor of 1 keeps the new map from resizing until it holds more than 5 entries.
        if (m == null) m = new HashMap<K,V>(5, 1F);
        if (key != null) {
            // A null value removes the key, so no null value is ever stored. A null key leaves the
            // map unchanged.
            if (val != null)  m.put(key, val);
            else  m.remove(key);
        }
        return m;
    }
    
	/**
	 * add Key and POJO Object to java.util.Hashtable<br/>
	 * 
	 * @param ht				target Hashtable, in case of null crated a new one with initial Size of 5
	 * @param key				
	 * @param val
	 * @return					the map, will be created if it did not yet exist
	 */
    public static final <K,V> Hashtable<K,V> addToHT(Hashtable<K,V> ht, K key, V val) {
        if (ht == null) ht = new Hashtable<K,V>(5);
        if (key != null) {
            // Hashtable rejects null keys and values, and the same null rules keep put from
            // throwing.
            if (val != null)  ht.put(key, val);
            else  ht.remove(key);
        }
        return ht;
    }


}
