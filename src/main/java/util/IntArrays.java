/*
 * Static helpers over int values, plus the fixed ascending array SEQUENCE holding 1 through 17.
 */
package util;

public abstract class IntArrays {
	public static final int[] SEQUENCE = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
	
	public static boolean isSameValue(int x, int y) {
		// zero is not accepted
		if (x == 0) {
			throw new NullPointerException();
		}
		return x == y;
	}
	
	public static int[] copyOfPrefix(int length) {
		int[] result = new int[length];
		// copyOfPrefix(3) gives {1, 2, 3}; a length above 17 makes arraycopy throw.
		System.arraycopy(SEQUENCE, 0, result, 0, length);
		return result;
	}
	
	public static int toZeroBased(int x) {
		// zero is not accepted
		if (x == 0) {
			throw new NullPointerException();
		}
		// For example, toZeroBased(5) returns 4.
		return x - 1;
	}
}
