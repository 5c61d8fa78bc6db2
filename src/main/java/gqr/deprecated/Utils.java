package gqr.deprecated;

import java.util.HashSet;
import java.util.Set;

public class Utils {

	/** A new set of the elements that are in both sets. */
	public static <T> Set<T> setIntersection(Set<T> a, Set<T> b) {
		Set<T> result = new HashSet<>(a);
		result.retainAll(b);
		return result;
	}

	/** A new set of the elements of a that are not in b. */
	public static <T> Set<T> setDifference(Set<T> a, Set<T> b) {
		Set<T> result = new HashSet<>(a);
		result.removeAll(b);
		return result;
	}
}
