/*
 * Small stand-in for the outside relational-model library (uk.ac.soton.ecs.RelationalModel),
 * which no registry serves. It holds only the members this project calls.
 */
package uk.ac.soton.ecs.RelationalModel;

import java.util.List;

import uk.ac.soton.ecs.RelationalModel.Exceptions.InconsistentAtomException;

public class Atom {

	private final String name;
	private List<Variable> variables;

	public Atom(String name, List<Variable> variables) throws InconsistentAtomException {
		if (name == null || name.isEmpty())
			throw new InconsistentAtomException("An atom needs a name");
		this.name = name;
		this.variables = variables;
	}

	public String getName() {
		return name;
	}

	public List<Variable> getVariables() {
		return variables;
	}

	public void setVariables(List<Variable> variables) {
		this.variables = variables;
	}
}
