/*
 * Represents a source as an atom named after the source, whose variables are the head variables,
 * together with its defining query; Index reads the head to find positions and the query body to
 * build PJs.
 */
package gqr;

import java.util.ArrayList;
import java.util.List;

import uk.ac.soton.ecs.RelationalModel.Atom;
import uk.ac.soton.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.soton.ecs.RelationalModel.Variable;
import uk.ac.soton.ecs.RelationalModel.Exceptions.InconsistentAtomException;

/** A source's head atom, named after the source, with the source's definition as its query. */
public class SourceHead extends Atom {

	private ConjunctiveQuery query;

	public SourceHead(String sourceName) throws InconsistentAtomException {
		// Starts with no head variables; until setSourceHeadVars runs, Index finds no head
		// position, so every node counts as existential.
		super(sourceName, new ArrayList<>());
	}

	public String getSourceName() {
		return getName();
	}

	public List<Variable> getSourceHeadVars() {
		return getVariables();
	}

	public void setSourceHeadVars(List<Variable> vars) {
		setVariables(vars);
	}

	public ConjunctiveQuery getQuery() {
		return query;
	}

	public void setQuery(ConjunctiveQuery query) {
		this.query = query;
	}
}
