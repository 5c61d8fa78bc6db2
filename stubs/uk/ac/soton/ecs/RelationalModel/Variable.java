/*
 * Small stand-in for the outside relational-model library (uk.ac.soton.ecs.RelationalModel),
 * which no registry serves. It holds only the members this project calls.
 */
package uk.ac.soton.ecs.RelationalModel;

public class Variable {

	private final String name;
	private final DataType type;
	/** Index in the source's head, -1 when the variable is not in the head. */
	private int positionInHead = -1;

	public Variable(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public int getPositionInHead() {
		return positionInHead;
	}

	public void setPositionInHead(int positionInHead) {
		this.positionInHead = positionInHead;
	}
}
