/*
 * Base for main-looper handlers whose messages need an owner object: handleMessage reads the owner
 * from a weak reference as each message is delivered and passes both to the subclass's
 * processMessage.
 */
package com.huawei.optimizer.base;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so queued messages never keep it alive.
 * Messages that arrive after the owner is gone are dropped.
 */
public abstract class NoLeakHandler<T> extends Handler {
    private final WeakReference<T> mOwner;

    public NoLeakHandler(T owner) {
        super(Looper.getMainLooper());
        mOwner = new WeakReference<T>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        // If the owner was collected after the message was posted, get returns null here, so
        // processMessage never receives a null owner.
        T owner = mOwner.get();
        if (owner != null) {
            processMessage(owner, msg);
        }
    }

    public abstract void processMessage(T owner, Message msg);
}
