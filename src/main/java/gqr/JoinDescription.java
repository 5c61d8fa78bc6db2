package gqr;

/**
 * In a box of node i: the variable at position i is also the variable at position edgeNo of the
 * atom whose predicate this points at.
 */
public class JoinDescription {

	private Predicate predicate;
	private final int edgeNo;

	public JoinDescription(Predicate predicate, int edgeNo) {
		this.predicate = predicate;
		this.edgeNo = edgeNo;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	public int getEdgeNo() {
		return edgeNo;
	}

	/** Same predicate name and edge, whatever the repeated ids. */
	public boolean equalsIgnoreRepeatedID(JoinDescription other) {
		return predicate.getName().equals(other.getPredicate().getName()) && edgeNo == other.getEdgeNo();
	}

	/** The same predicate object and the same edge. */
	public boolean equalsWithSamePred(JoinDescription other) {
		return predicate == other.getPredicate() && edgeNo == other.getEdgeNo();
	}
}
