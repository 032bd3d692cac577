/*
 * Resumes SuspendingService.process after a suspension. It stores the resumed value, sets the sign
 * bit of label, then calls process again with itself as continuation.
 */
package unnamed;

public final class SuspendingCallContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final SuspendingService owner;

    public SuspendingCallContinuation(SuspendingService owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return owner.process(null, this);
    }
}
