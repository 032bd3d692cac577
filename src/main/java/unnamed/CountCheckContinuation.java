/*
 * Suspend lambda that takes an int count and returns whether that count is positive.
 */
package unnamed;

import kotlin.ResultKt;

public final class CountCheckContinuation extends SuspendBlock implements TwoArgFunction {
    public int count;

    public CountCheckContinuation(int arity, Resumption continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invoke(Object value, Object continuation) {
        // Each call builds a fresh instance through create with the boxed count, then runs it with
        // UnitValue as the resume value.
        return ((CountCheckContinuation) create((Resumption) continuation, Integer.valueOf(((Number) value).intValue()))).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final Resumption create(Resumption continuation, Object value) {
        CountCheckContinuation task = new CountCheckContinuation(2, continuation);
        task.count = ((Number) value).intValue();
        return task;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed result is rethrown before the check; zero and negative counts both yield false.
        ResultKt.throwOnFailure(result);
        return Boolean.valueOf(this.count > 0);
    }
}
