/*
 * Resumes a suspend call made by its owner. It stores the result, sets the top bit of state and
 * calls the owner again with itself as the continuation.
 */
package unnamed;

public final class ResultContinuation extends ContinuationImpl {
    public final SuspendLambdaInvoker owner;
    public Object result;
    public int state;

    public ResultContinuation(SuspendLambdaInvoker owner, ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    // Stores the result, flags the resumption and re-enters the owner
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // An OR with Integer.MIN_VALUE sets only bit 31, so the lower bits of state keep their
        // value.
        this.state |= Integer.MIN_VALUE;
        return this.owner.invoke((Object) null, (Object) null, this);
    }
}
