/*
 * The two repeat behaviours: Restart and Reverse.
 */
package unnamed;

public enum RepeatMode {
    Restart,
    Reverse
}
