/*
 * Static helper that wraps any two objects in a new kotlin Pair.
 */
package core;

import kotlin.Pair;

public abstract class PairFactory {
	
	
	public final static Pair pair(Object e, Object v) {
		return new Pair(e,v);
	}
	
}
