package l0;

import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observer built from four callbacks: c runs per value, d on error, f on completion, g on
 * subscribe.
 */
public final class b_2 extends AtomicReference implements Observer, Disposable
{
    final io.reactivex.rxjava3.functions.Action f;
    final io.reactivex.rxjava3.functions.Consumer d;
    final io.reactivex.rxjava3.functions.Consumer g;
    final io.reactivex.rxjava3.functions.Consumer c;

    public b_2(io.reactivex.rxjava3.functions.Consumer onNextConsumer,io.reactivex.rxjava3.functions.Consumer onErrorConsumer,
                            io.reactivex.rxjava3.functions.Action onCompleteAction,io.reactivex.rxjava3.functions.Consumer onSubscribeConsumer)
    {
        this.c = onNextConsumer;
        this.d = onErrorConsumer;
        this.f = onCompleteAction;
        this.g = onSubscribeConsumer;
    }

    @Override
    public void onSubscribe(Disposable disposable)
    {
        // The subscribe callback runs only when j0.a_2.f accepts this disposable; if it throws,
        // the subscription is disposed and the error is routed through onError.
        if (io.reactivex.rxjava3.internal.disposables.DisposableHelper.setOnce(this,disposable))
        {
            try
            {
                g.accept(this);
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
        if (!isDisposed())
        {
            try
            {
                c.accept(t);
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
                d.accept(e);
            }
            catch (Throwable ee)
            {
                io.reactivex.rxjava3.exceptions.Exceptions.throwIfFatal(ee);
                // Both the original error and the callback's own failure are reported together.
                io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(new io.reactivex.rxjava3.exceptions.CompositeException(e,ee));
            }

        } else {
            // Once disposed, errors bypass the error callback and go to t0.a_2.n.
            io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(e);
        }
    }

    @Override
    public void onComplete()
    {
        if (!isDisposed())
        {
            lazySet(io.reactivex.rxjava3.internal.disposables.DisposableHelper.DISPOSED);

            try
            {
                f.run();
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
        io.reactivex.rxjava3.internal.disposables.DisposableHelper.dispose(this);
    }
}
