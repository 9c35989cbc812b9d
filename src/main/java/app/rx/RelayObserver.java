/*
 * Base Observer that logs completion and any error under the RelayObserver tag, leaving
 * onSubscribe and onNext to subclasses.
 */
package app.rx;

import io.reactivex.rxjava3.core.Observer;
import R.AppLog;

public abstract class RelayObserver<T> implements Observer<T> {
    @Override
    public void onComplete() {
        AppLog.log("RelayObserver", "onComplete");
    }

    @Override
    public void onError(Throwable throwable) {
        AppLog.logException("RelayObserver", throwable);
    }
}
