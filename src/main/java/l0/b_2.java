package l0;

import f0.g_2;

import g0.c_2;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Observer built from four callbacks: c runs per value, d on error, f on completion, g on
 * subscribe.
 */
public final class b_2 extends AtomicReference implements g_2, c_2
{
    final i0.a_2 f;
    final i0.c_2 d;
    final i0.c_2 g;
    final i0.c_2 c;

    public b_2(i0.c_2 onNextConsumer,i0.c_2 onErrorConsumer,
                            i0.a_2 onCompleteAction,i0.c_2 onSubscribeConsumer)
    {
        this.c = onNextConsumer;
        this.d = onErrorConsumer;
        this.f = onCompleteAction;
        this.g = onSubscribeConsumer;
    }

    @Override
    public void a(c_2 disposable)
    {
        // The subscribe callback runs only when j0.a_2.f accepts this disposable; if it throws,
        // the subscription is disposed and the error is routed through onError.
        if (j0.a_2.f(this,disposable))
        {
            try
            {
                g.accept(this);
            }
            catch (Throwable e)
            {
                h0.b_2.b(e);
                disposable.dispose();
                onError(e);
            }
        }
    }

    @Override
    public void d(Object t)
    {
        if (!c())
        {
            try
            {
                c.accept(t);
            }
            catch (Throwable e)
            {
                h0.b_2.b(e);
                ((c_2) get()).dispose();
                onError(e);
            }
        }
    }

    @Override
    public void onError(Throwable e)
    {
        if (!c())
        {
            // Marks this disposed before the callback, so any later onError or onComplete sees c()
            // as true and is not delivered twice.
            lazySet(j0.a_2.DISPOSED);

            try
            {
                d.accept(e);
            }
            catch (Throwable ee)
            {
                h0.b_2.b(ee);
                // Both the original error and the callback's own failure are reported together.
                t0.a_2.n(new h0.a_2(e,ee));
            }

        } else {
            // Once disposed, errors bypass the error callback and go to t0.a_2.n.
            t0.a_2.n(e);
        }
    }

    @Override
    public void onComplete()
    {
        if (!c())
        {
            lazySet(j0.a_2.DISPOSED);

            try
            {
                f.run();
            }
            catch (Throwable e)
            {
                h0.b_2.b(e);
                t0.a_2.n(e);
            }
        }
    }


    @Override
    public boolean c()
    {
        return get() == j0.a_2.DISPOSED;
    }


    @Override
    public void dispose()
    {
        j0.a_2.a(this);
    }
}
