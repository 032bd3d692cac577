/*
 * Wraps a Container.attach call as a no-argument action. The constructor stores the container and
 * four arguments, and run passes them to attach in that order, then returns UnitValue.INSTANCE.
 * Nothing happens until run is called, and each call repeats the attach.
 */
package unnamed;

public final class ContainerAction extends LambdaBase implements Measurable2 {
    public final Container container;
    public final Measurable2 callback;
    public final Lookup lookup;
    public final String name;
    public final Binding binding;


    public ContainerAction(Container containerNode, Measurable2 m2, Lookup lu, String str, Binding b) {
        super(0);

        container = containerNode;
        callback = m2;
        lookup = lu;
        name = str;
        binding = b;
    }

    @Override
    public final Object run() {
        Measurable2 m2 = callback;
        Lookup l = lookup;
        String s = name;
        Binding b = binding;

        container.attach(m2, l, s, b);
        return UnitValue.INSTANCE;
    }
}
