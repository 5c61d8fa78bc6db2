package gqr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A box: what one source (or, inside a constraint's own PJs, the constraint) says of one node:
 * the source's variable name, its head positions, its joins and its rewritings.
 */
public class JoinInView {

	private final String sourceName;
	private String sourceVarName;
	private final List<JoinDescription> joinDescriptions = new ArrayList<>();
	private final List<Integer> sourceHeadPositions = new ArrayList<>();
	private final List<AtomicRewriting> rewritings = new ArrayList<>();

	public JoinInView(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getSourceVarName() {
		return sourceVarName;
	}

	public void setSourceVarName(String sourceVarName) {
		this.sourceVarName = sourceVarName;
	}

	public List<JoinDescription> getJoinDescriptions() {
		return joinDescriptions;
	}

	public void addJoinDescription(JoinDescription jd) {
		joinDescriptions.add(jd);
	}

	public void addJoinDescriptions(Collection<JoinDescription> jds) {
		joinDescriptions.addAll(jds);
	}

	public List<Integer> getSourceHeadPositions() {
		return sourceHeadPositions;
	}

	public void addSourceHeadPosition(int position) {
		sourceHeadPositions.add(position);
	}

	public List<AtomicRewriting> getRewritings() {
		return rewritings;
	}

	public void addRewriting(AtomicRewriting rw) {
		rewritings.add(rw);
	}

	/** Each given description has one here that equalsIgnoreRepeatedID it. */
	public boolean containsDescriptionsIgnoreRepID(Collection<JoinDescription> jds) {
		return containsEach(jds, true);
	}

	/** Each given description has one here that equalsWithSamePred it. */
	public boolean containsDescriptionsWithSamePredicate(Collection<JoinDescription> jds) {
		return containsEach(jds, false);
	}

	private boolean containsEach(Collection<JoinDescription> jds, boolean ignoreRepID) {
		for (JoinDescription given : jds) {
			boolean found = false;
			for (JoinDescription jd : joinDescriptions) {
				if (ignoreRepID ? jd.equalsIgnoreRepeatedID(given) : jd.equalsWithSamePred(given)) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * True when this box joins its atom to the antecedent exactly as the consequent does: each of
	 * the consequent's joins, which point at antecedentInSources' predicate, is held here with the
	 * same predicate object and edge.
	 */
	public boolean joinsWithAntecedentSatisfyingConsequentJoins(SourcePredicateJoin antecedentInSources,
			List<JoinDescription> joinsWithAntecedent, String sourceName) {
		return containsDescriptionsWithSamePredicate(joinsWithAntecedent);
	}
}
