/*
 * Keeps at most one live instance of each concrete subclass. A new instance finishes the one
 * already registered under its class name and takes its place in a shared registry. On destroy, an
 * instance removes its entry only if it is still the registered one. The registry holds weak
 * references, so a registered activity that has been collected reads as absent. An extra set by
 * the two start helpers tells the started activity whether it was launched with animation.
 */
package com.huawei.optimizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class SingleActivity extends Activity {
    private static final String TAG = "SingleActivity";
    private static final boolean DEBUG = true;
    public static final String EXTRA_HAS_ANIM = "extra.has_anim";
    
    private static WeakHashMap<String, WeakReference<SingleActivity>> sInstanceList = 
        new WeakHashMap<String, WeakReference<SingleActivity>>();
    
    private boolean mHasAnimation = false;
    private String mActivityName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call also sets mActivityName, which the put below uses as its key, so it must run
        // before the registration.
        SingleActivity old = getSingleActivity();
        if (old != null) {
            old.finish();
        }
        
        synchronized (sInstanceList) {
            sInstanceList.put(mActivityName, new WeakReference<SingleActivity>(this));
        }
        
        try {
            Intent intent = getIntent();
            mHasAnimation = intent.getBooleanExtra(EXTRA_HAS_ANIM, false);
        } catch (Exception e) {
        }
    }

    private SingleActivity getSingleActivity() {
        if (mActivityName == null) {
            mActivityName = this.getClass().getName();
        }
        SingleActivity old = null;
        synchronized (sInstanceList) {
            WeakReference<SingleActivity> ref = sInstanceList.get(mActivityName);
            if (ref != null) {
                old = ref.get();
            }
        }
        
        return old;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SingleActivity old = getSingleActivity();
        // An instance that was replaced and is destroyed after its successor registered must leave
        // the successor's entry in place.
        if (old == this) {
            synchronized (sInstanceList) {
                sInstanceList.remove(mActivityName);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void finish() {
        super.finish();
    }

    
    public void startActivityWithAnim(Intent intent) {
        intent.putExtra(EXTRA_HAS_ANIM, true);
        startActivity(intent);
    }

    public void startActivityForResultWithAnim(Intent intent, int requestCode) {
        intent.putExtra(EXTRA_HAS_ANIM, true);
        startActivityForResult(intent, requestCode);
    }
}
