/*
 * Unchecked exception that adds no message and no members to RuntimeException.
 */
package core;

public class RuntimeFailure extends RuntimeException {
}
