/*
 * Mutable label and direction that RouteSequencer reads, writes and negates.
 */
package app.actionbar;

public final class QueryState {
	
	public String label;
	public int direction;
}
