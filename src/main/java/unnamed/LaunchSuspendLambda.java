/*
 * A two-argument suspend block that fans out into two child coroutines. invoke receives the
 * coroutine scope, gets a fresh copy of this block from create with that scope attached, and runs
 * it at once. The copy starts one job that works on the repository, UI state and launch arguments.
 * It then starts a second job that works on the repository and navigator. Both jobs share the
 * scope held in the scope field.
 */
package unnamed;

public final class LaunchSuspendLambda extends SuspendLambda implements Function2 {
    public Object scope;
    public final Repository repository;
    public final TextLayoutResult uiState;
    public final LaunchArgs launchArgs;
    public final Navigator navigator;

    public LaunchSuspendLambda(Repository repository, TextLayoutResult uiState, LaunchArgs launchArgs, Navigator navigator, Continuation $completion) {
        super(2, $completion);

        this.repository = repository;
        this.uiState = uiState;
        this.launchArgs = launchArgs;
        this.navigator = navigator;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        CoroutineScope coroutineScope = (CoroutineScope) p1;
        // Running a copy instead of this instance lets every call get its own scope and
        // continuation.
        return ((LaunchSuspendLambda) this.create((Continuation) p2, coroutineScope)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation $completion, Object value) {
        LaunchArgs launchArgs = this.launchArgs;
        Navigator navigator = this.navigator;
        LaunchSuspendLambda lambda = new LaunchSuspendLambda(this.repository, this.uiState, launchArgs, navigator, $completion);
        // The scope is set after construction because the constructor does not take it, and
        // invokeSuspend reads it from this field.
        lambda.scope = value;
        return lambda;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // A failed resume result is thrown here before any child is started.
        ResultKt.throwOnFailure($result);
        CoroutineScope $this$launch = (CoroutineScope) this.scope;
        Repository repository = this.repository;
        TextLayoutResult uiState = this.uiState;
        LaunchArgs launchArgs = this.launchArgs;
        Invalidator.launch($this$launch, null, new LaunchSuspend(repository, uiState, launchArgs, null, 1), 3);
        Navigator navigator = this.navigator;
        // The first launch is not awaited, so both jobs run side by side, and this returns the
        // value of the second launch.
        return Invalidator.launch($this$launch, null, new ConsumeSuspend(repository, navigator, null, 5), 3);
    }
}
