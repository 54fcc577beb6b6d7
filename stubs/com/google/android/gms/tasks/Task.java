/* Stand-in for Google Sign-In (sign-in services are not rebuilt): called members only. */
package com.google.android.gms.tasks;

/** A finished task: its result, or the exception that it failed with. */
public class Task<TResult> {

    private final TResult mResult;
    private final Exception mException;

    public Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(mException)) {
            throw exceptionType.cast(mException);
        }
        if (mException != null) {
            // Play services throws RuntimeExecutionException for other failures.
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
