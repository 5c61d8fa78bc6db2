/*
 * Holds one argument position's variable, an infobox of per-source boxes, and two existential
 * flags; the join lists stay null until set.
 */
package gqr;

import java.util.List;

import uk.ac.soton.ecs.RelationalModel.Variable;

/** One argument position of a PJ. Whoever builds the node sets both existential flags. */
public class GQRNode {

	private final Variable variable;
	/**
	 * Created with the node, so Index and Constraint can add boxes to it at once without a null
	 * check.
	 */
	private final Infobox infobox = new Infobox();
	/**
	 * PredicateJoin's equals and hashCode read this flag, so changing it on a node whose PJ is
	 * already a map key changes that key's hash.
	 */
	private boolean existential;
	private boolean originallyExistentialInConstraint;
	private List<JoinDescription> joinsWithAntecedent;
	private List<JoinDescription> joinsWithConsequents;

	public GQRNode(Variable variable) {
		this.variable = variable;
	}

	public Variable getVariable() {
		return variable;
	}

	public Infobox getInfobox() {
		return infobox;
	}

	public boolean isExistential() {
		return existential;
	}

	public void setExistential(boolean existential) {
		this.existential = existential;
	}

	public boolean isOriginallyExistentialInConstraint() {
		return originallyExistentialInConstraint;
	}

	public void setOriginallyExistentialInConstraint(boolean originallyExistentialInConstraint) {
		this.originallyExistentialInConstraint = originallyExistentialInConstraint;
	}

	public List<JoinDescription> getJoinsWithAntecedent() {
		return joinsWithAntecedent;
	}

	public void setJoinsWithAntecedent(List<JoinDescription> joinsWithAntecedent) {
		this.joinsWithAntecedent = joinsWithAntecedent;
	}

	public void setJoinsWithConsequents(List<JoinDescription> joinsWithConsequents) {
		this.joinsWithConsequents = joinsWithConsequents;
	}
}
