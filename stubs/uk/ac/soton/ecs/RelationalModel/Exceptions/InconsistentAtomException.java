/*
 * Small stand-in for the outside relational-model library (uk.ac.soton.ecs.RelationalModel),
 * which no registry serves. It holds only the members this project calls.
 */
package uk.ac.soton.ecs.RelationalModel.Exceptions;

public class InconsistentAtomException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentAtomException(String message) {
		super(message);
	}
}
