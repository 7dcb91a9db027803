/*
 * HashMap keyed by 1-based position, filled from an array and read back by position.
 */
package me.gall.skuld.util;

import java.util.HashMap;

// Maps 1-based positions to values.
public class DataMapper<V> extends HashMap<Integer, V> {
	
	private static final long serialVersionUID = 1L;

	public DataMapper<V> fillFromArray(V[] values){
		if(values==null||values.length<=0)
			throw new IllegalArgumentException();
		for(int i=0;i<values.length;i++){
			this.put(i+1, values[i]);
		}
		return this;
	}
	
	public V getValueAt(int index){
		// Valid indexes run from 1 to size(); 0, negatives or larger values throw.
		if(index>this.size()||index<=0)
			throw new ArrayIndexOutOfBoundsException();
		return this.get(index);
	}
}
