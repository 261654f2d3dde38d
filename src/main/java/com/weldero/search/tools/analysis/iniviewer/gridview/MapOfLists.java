/*
 * Multimap from a key to an ArrayList of values. put appends, keeping duplicates, and returns the
 * live list; get returns null for unknown keys; iterator walks the keys in HashMap order.
 */
package com.weldero.search.tools.analysis.iniviewer.gridview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapOfLists {

	private Map fMap;

	public MapOfLists() {
		fMap = new HashMap();
	}

	public List put(Object key, Object value) {
		List list = null;
		if (fMap.containsKey(key)) {
			list = (List) fMap.get(key);
		} else {
			list = new ArrayList();
			fMap.put(key, list);
		}

		list.add(value);
		return list;
	}

	public List get(Object key) {
		return (List) fMap.get(key);
	}

	public Iterator iterator() {
		return fMap.keySet().iterator();
	}

}
