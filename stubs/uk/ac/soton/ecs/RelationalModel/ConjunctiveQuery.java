/*
 * Small stand-in for the outside relational-model library (uk.ac.soton.ecs.RelationalModel),
 * which no registry serves. It holds only the members this project calls.
 */
package uk.ac.soton.ecs.RelationalModel;

import java.util.ArrayList;
import java.util.List;

public class ConjunctiveQuery {

	private final List<Atom> body;

	public ConjunctiveQuery(List<Atom> body) {
		this.body = body;
	}

	public List<Atom> getBody() {
		return body;
	}

	/** A copy with its own body list; the atoms are shared. */
	@Override
	public ConjunctiveQuery clone() throws CloneNotSupportedException {
		return new ConjunctiveQuery(new ArrayList<>(body));
	}
}
