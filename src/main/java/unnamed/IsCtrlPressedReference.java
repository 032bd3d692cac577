/*
 * Function reference whose map reads the Ctrl state of a wrapped Android KeyEvent. The static
 * block builds one instance from the receiver, owner class, name and signature strings and does
 * not keep it. map uses only the wrapper it is given.
 */
package unnamed;

public final class IsCtrlPressedReference extends BoundFunctionRef implements Mapper {
    public static final int stable;

    static {
        stable = 0;
        new IsCtrlPressedReference(KeyEventUtils.RECEIVER,
                KeyEventHolder.class,
                "isCtrlPressed",
                "isCtrlPressed-ZmokQxo(Landroid/view/KeyEvent;)Z",
                1);
    }

    @Override
    public final CallableRef reflected() {
        // getClass() throws NullPointerException if the factory is null; otherwise the reference
        // returns itself.
        ReflectionSupport.factory.getClass();
        return this;
    }

    @Override
    public final Object map(Object obj) {
        // The argument must be a KeyEventWrapper; the boolean result is returned boxed.
        return ((KeyEventWrapper) obj).event.isCtrlPressed();
    }

    public IsCtrlPressedReference(Object obj, Class clz, String str1, String str2, int i) {
        super(obj, clz, str1, str2, i);
    }
}
