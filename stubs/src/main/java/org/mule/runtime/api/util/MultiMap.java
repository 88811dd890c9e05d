// Stand-in for the host API's map that holds several values per key.
package org.mule.runtime.api.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiMap<K, V> {

  private final Map<K, List<V>> entries = new LinkedHashMap<>();

  public void put(K key, V value) {
    entries.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  /**
   * The first value put under the key, or null.
   */
  public V get(K key) {
    List<V> values = entries.get(key);
    return values == null ? null : values.get(0);
  }

  public List<V> getAll(K key) {
    return entries.getOrDefault(key, Collections.emptyList());
  }

  public Set<K> keySet() {
    return entries.keySet();
  }
}
