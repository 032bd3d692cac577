/*
 * Modifier node acting as a draw handler whose draw call does nothing.
 */
package unnamed;

public final class NoOpDrawHandler extends ModifierNode implements DrawHandler {
    @Override
    public final void draw(DrawTarget target) {
    }
}
