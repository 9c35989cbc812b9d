/*
 * Holds the host weakly, along with its application context taken at construction. Each lifecycle
 * callback is forwarded to the DefaultLifecycleObserver default except onDestroy, which clears the
 * host reference.
 */
package com.zenrirex.app.modular;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;

/**
 * Has a context and registers to receive lifecycle methods.
 */
public abstract class LifecycleActivityModule implements DefaultLifecycleObserver
{

    /**
     * A weak reference does not keep the host from being garbage-collected, so getHost may return
     * null.
     */
    private final WeakReference<ModuleHost> hostRef;
    /**
     * The application context outlives the host, so it stays valid after the host is gone.
     */
    private final Context appContext;

    public LifecycleActivityModule(@NonNull ModuleHost host)
    {
        hostRef = new WeakReference<>(host);
        appContext = host.getApplicationContext();
        // Adding the observer can dispatch lifecycle events at once, before any subclass
        // constructor has set its fields.
        host.getLifecycle().addObserver(this);
    }

    @Nullable
    public ModuleHost getHost()
    {
        return hostRef.get();
    }

    public Context getAppContext()
    {
        return appContext;
    }

    @Override
    public void onCreate(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner)
    {
        // After destroy, getHost returns null.
        hostRef.clear();
    }

    @Override
    public void onPause(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner)
    {
        DefaultLifecycleObserver.super.onStop(owner);
    }

}
