/*
 * Interface that adds nothing to the Getter it extends.
 */
package unnamed;

public interface TypedSource extends Getter {
}
