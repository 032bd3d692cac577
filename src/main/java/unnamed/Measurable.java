/*
 * The contract a layout node offers: measured width, layout state, parent node and parent data,
 * dirty marking, measure start, layout requests and swapping its measure policy.
 */
package unnamed;

public interface Measurable extends Constraints {

    int getMeasuredWidth();

    LayoutState getLayoutState();

    Measurable getParentNode();

    void markDirty();

    ParentData getParentData();

    void onMeasureStart();

    void requestLayout();

    void setMeasurePolicy(MeasurePolicy policy);
}
