package gqr;

/**
 * A PJ's predicate. Join descriptions point at it, and reach the PJ through getSPJ(). Two
 * predicates are equal only when they are the same object.
 */
public class Predicate {

	private final String name;
	private int repeatedId = 0;
	private SourcePredicateJoin spj;

	public Predicate(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getRepeatedId() {
		return repeatedId;
	}

	public void setRepeatedId(int repeatedId) {
		this.repeatedId = repeatedId;
	}

	public SourcePredicateJoin getSPJ() {
		return spj;
	}

	public void setSPJ(SourcePredicateJoin spj) {
		this.spj = spj;
	}
}
