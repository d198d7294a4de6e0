/*
 * Holds one mutable public value so a method can hand a result back through its argument.
 */
package telvabex.util;

/**
 * A holder for a value that a method sets for its caller (an "out" parameter).
 */
public class ByRef<T> {

	public T value;

	public ByRef() {
	}

	public ByRef(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
