package gqr;

/**
 * Lets a PJ be a map key or set element by identity, where PredicateJoin's own equals compares
 * shapes.
 */
public class WrapperSPJSameObjectAsEquals {

	private final SourcePredicateJoin spj;

	public WrapperSPJSameObjectAsEquals(SourcePredicateJoin spj) {
		this.spj = spj;
	}

	public SourcePredicateJoin getSpj() {
		return spj;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WrapperSPJSameObjectAsEquals && ((WrapperSPJSameObjectAsEquals) o).spj == spj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(spj);
	}
}
