/*
 * An empty class with no fields, constructors or methods of its own.
 */
package records;

public class ItemRecord {
}
