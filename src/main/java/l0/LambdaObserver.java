/*
 * Turns four callbacks into an Observer that is also its own Disposable. The AtomicReference holds
 * the upstream Disposable once onSubscribe stores it, and holds the DISPOSED sentinel after a
 * terminal event or dispose(). isDisposed compares against that sentinel, and every callback
 * checks it first, so nothing runs after the stream ends. A throwing callback is turned into an
 * onError or handed to RxJavaPlugins, and is rethrown only when fatal.
 */
package l0;

import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observer built from four callbacks: onNext runs per value, onError on error, onComplete on completion, onSubscribe on
 * subscribe.
 */
public final class LambdaObserver extends AtomicReference implements Observer, Disposable
{
    final io.reactivex.rxjava3.functions.Action onComplete;
    final io.reactivex.rxjava3.functions.Consumer onError;
    final io.reactivex.rxjava3.functions.Consumer onSubscribe;
    final io.reactivex.rxjava3.functions.Consumer onNext;

    public LambdaObserver(io.reactivex.rxjava3.functions.Consumer onNextConsumer,io.reactivex.rxjava3.functions.Consumer onErrorConsumer,
                            io.reactivex.rxjava3.functions.Action onCompleteAction,io.reactivex.rxjava3.functions.Consumer onSubscribeConsumer)
    {
        this.onNext = onNextConsumer;
        this.onError = onErrorConsumer;
        this.onComplete = onCompleteAction;
        this.onSubscribe = onSubscribeConsumer;
    }

    @Override
    public void onSubscribe(Disposable disposable)
    {
        // The subscribe callback runs only when DisposableHelper.setOnce accepts this disposable; if it throws,
        // the subscription is disposed and the error is routed through onError.
        if (io.reactivex.rxjava3.internal.disposables.DisposableHelper.setOnce(this,disposable))
        {
            try
            {
                // Passes this observer rather than the upstream, so the callback can cancel
                // through this object's dispose().
                onSubscribe.accept(this);
            }
            catch (Throwable e)
            {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(e);
                disposable.dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onNext(Object t)
    {
        // Values that arrive after an error, completion or dispose() are dropped silently.
        if (!isDisposed())
        {
            try
            {
                onNext.accept(t);
            }
            catch (Throwable e)
            {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(e);
                ((Disposable) get()).dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable e)
    {
        if (!isDisposed())
        {
            // Marks this disposed before the callback, so any later onError or onComplete sees isDisposed()
            // as true and is not delivered twice.
            lazySet(io.reactivex.rxjava3.internal.disposables.DisposableHelper.DISPOSED);

            try
            {
                onError.accept(e);
            }
            catch (Throwable ee)
            {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(ee);
                // Both the original error and the callback's own failure are reported together.
                io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(new io.reactivex.rxjava3.exceptions.CompositeException(e,ee));
            }

        } else {
            // Once disposed, errors bypass the error callback and go to RxJavaPlugins.onError.
            io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onComplete()
    {
        if (!isDisposed())
        {
            // Same order as onError: the observer is marked disposed first, so an onError arriving
            // later goes to RxJavaPlugins instead of the error callback.
            lazySet(io.reactivex.rxjava3.internal.disposables.DisposableHelper.DISPOSED);

            try
            {
                onComplete.run();
            }
            catch (Throwable e)
            {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(e);
                io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(e);
            }
        }
    }


    @Override
    public boolean isDisposed()
    {
        return get() == io.reactivex.rxjava3.internal.disposables.DisposableHelper.DISPOSED;
    }


    @Override
    public void dispose()
    {
        // Swaps in DISPOSED and disposes whatever upstream was held, so later values are dropped
        // and later errors go to RxJavaPlugins.
        io.reactivex.rxjava3.internal.disposables.DisposableHelper.dispose(this);
    }
}
