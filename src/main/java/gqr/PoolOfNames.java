package gqr;

public class PoolOfNames {

	private static int next = 0;

	/** The prefix and a number that grows with each call, so every name handed out is new. */
	public static String getName(String prefix) {
		return prefix + next++;
	}
}
