/*
 * Holds two values of any types in public, mutable fields t1 and t2.
 */
package telvabex.util;

/**
 * A pair of values.
 */
public class Tuple<A, B> {

	public A t1;
	public B t2;

	public Tuple(A t1, B t2) {
		this.t1 = t1;
		this.t2 = t2;
	}
}
