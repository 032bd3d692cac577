/*
 * Forwards each failure to a Mapper and reports every error as not recoverable.
 */
package unnamed;

public final class ErrorCallback extends BaseCallback {

    public final Mapper handler;

    public ErrorCallback(Mapper mapper) {
        handler = mapper;
    }

    @Override
    public final boolean isRecoverable() {
        return false;
    }

    @Override
    public final void onFailure(Throwable throwable) {
        // The mapper's return value is discarded.
        handler.map(throwable);
    }
}
