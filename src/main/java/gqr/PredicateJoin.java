package gqr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One atom's predicate with one node per argument position, numbered from 1. Two PJs are equal
 * when they have the same shape: the predicate name and the existential flag of each node.
 */
public class PredicateJoin {

	private final Predicate predicate;
	private final Map<Integer, GQRNode> gqrNodes = new HashMap<>();
	private final List<AtomicRewriting> rewritings = new ArrayList<>();

	public PredicateJoin(Predicate predicate) {
		this.predicate = predicate;
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public Map<Integer, GQRNode> getGqrNodes() {
		return gqrNodes;
	}

	public List<AtomicRewriting> getRewritings() {
		return rewritings;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PredicateJoin))
			return false;
		PredicateJoin other = (PredicateJoin) o;
		if (!predicate.getName().equals(other.getPredicate().getName()) || gqrNodes.size() != other.getGqrNodes().size())
			return false;
		for (int i = 1; i <= gqrNodes.size(); i++) {
			if (gqrNodes.get(i).isExistential() != other.getGqrNodes().get(i).isExistential())
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = predicate.getName().hashCode();
		for (int i = 1; i <= gqrNodes.size(); i++) {
			hash = 31 * hash + (gqrNodes.get(i).isExistential() ? 1 : 2);
		}
		return hash;
	}
}
