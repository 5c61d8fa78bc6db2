/*
 * Small stand-in for the outside relational-model library (uk.ac.soton.ecs.RelationalModel),
 * which no registry serves. It holds only the members this project calls.
 */
package uk.ac.soton.ecs.RelationalModel;

public enum DataType {
	STRING
}
