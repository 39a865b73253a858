package com.fenvaza.util;

//usage: a special ListenerRegistra that keeps one object in cal and only notify listender if object in cal is changed. Old TThing is null-able.
public class StatusListenerRegistra<T> extends ListenerRegistra<T> {
    private T currentT;
    
    public StatusListenerRegistra(T initStatus) {
        currentT = initStatus;
    }
    
    public T getStatus() {
        return currentT;
    }
    
    
    protected void setStatus(T newT) {
        // The unlocked check skips the lock when nothing changes. It is repeated inside the lock
        // because another thread may have set the value in between.
        if (! need2Set(newT)) return; //for performance reason
        synchronized (this) {
            if (! need2Set(newT)) return;
            currentT = newT;
        }
        this.invoke(newT, null);
    }


    private boolean need2Set(T newT) {
        if (currentT == null) {
            if (newT == null) return false;
        } else if (currentT.equals(newT)) return false;
        return true;
    }
    

    
    @Override
    public void register(T t, Listener lis) {
        super.register(t, lis);
        // t must be non-null. A listener registered for the current status is fired at once with
        // null arguments.
        if (t.equals(currentT)) {
            try {
                lis.fired(null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
