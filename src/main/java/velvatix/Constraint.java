package velvatix;

import gqr.GQRNode;
import gqr.JoinDescription;
import gqr.JoinInView;
import gqr.Predicate;
import gqr.SourcePredicateJoin;

import java.util.ArrayList;
import java.util.List;

import uk.ac.soton.ecs.RelationalModel.Atom;
import uk.ac.soton.ecs.RelationalModel.Variable;

/** A LAV constraint: its antecedent atom implies the conjunction of its consequent atoms. */
public class Constraint {

	private final String name;
	private final Atom antecedent;
	private final List<Atom> consequents;
	private List<SourcePredicateJoin> constraintPJs;

	public Constraint(String name, Atom antecedent, List<Atom> consequents) {
		this.name = name;
		this.antecedent = antecedent;
		this.consequents = consequents;
	}

	public String getName() {
		return name;
	}

	/** A new constraint with the same name and atoms and no PJs yet. */
	@Override
	public Constraint clone() {
		return new Constraint(name, antecedent, consequents);
	}

	/**
	 * Builds one PJ per atom, antecedent first. Every node is existential, with a fresh copy of
	 * its variable and one box named after the constraint, which joins it to the positions of
	 * the constraint's own PJs that hold the same variable.
	 */
	public List<SourcePredicateJoin> computeConstraintPJs() {
		List<Atom> atoms = new ArrayList<>();
		atoms.add(antecedent);
		atoms.addAll(consequents);
		
		constraintPJs = new ArrayList<>();
		for (Atom atom : atoms) {
			SourcePredicateJoin pj = new SourcePredicateJoin(new Predicate(atom.getName()));
			for (int i = 1; i <= atom.getVariables().size(); i++) {
				Variable var = atom.getVariables().get(i - 1);
				GQRNode node = new GQRNode(new Variable(var.getName(), var.getType()));
				node.setExistential(true);
				node.setOriginallyExistentialInConstraint(true);
				JoinInView box = new JoinInView(name);
				box.setSourceVarName(var.getName());
				node.getInfobox().addJoinInView(box);
				pj.getGqrNodes().put(i, node);
			}
			constraintPJs.add(pj);
		}
		
		for (int a = 0; a < atoms.size(); a++) {
			for (int i = 0; i < atoms.get(a).getVariables().size(); i++) {
				JoinInView box = constraintPJs.get(a).getGqrNodes().get(i + 1).getInfobox().getJoinInViews().get(0);
				for (int b = 0; b < atoms.size(); b++) {
					for (int j = 0; j < atoms.get(b).getVariables().size(); j++) {
						if ((a != b || i != j) && atoms.get(a).getVariables().get(i).getName().equals(atoms.get(b).getVariables().get(j).getName()))
							box.addJoinDescription(new JoinDescription(constraintPJs.get(b).getPredicate(), j + 1));
					}
				}
			}
		}
		return constraintPJs;
	}

	public List<SourcePredicateJoin> getConstraintPJs() {
		return constraintPJs;
	}
}
