/*
 * Singleton function reference to the ViewHolder constructor. map casts its argument to View and
 * returns a new ViewHolder on each call; the constructor arguments describe that target to
 * FunctionRefImpl.
 */
package unnamed;

import android.view.View;

public final class ViewWrapperReference extends FunctionRefImpl implements Mapper {
    public static final ViewWrapperReference INSTANCE;

    static {
        ViewWrapperReference instance = new ViewWrapperReference(1,
                ViewHolder.class,
                "<init>",
                "<init>(Landroid/view/View;)V",
                0);

        INSTANCE = instance;
    }


    @Override
    public final Object map(Object obj) {
        // An argument that is not a View throws ClassCastException.
        View view = (View) obj;
        return new ViewHolder(view);
    }

    public ViewWrapperReference(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
