/*
 * Relays an activity's lifecycle to callers by adding an invisible, tagged fragment to it and
 * forwarding that fragment's callbacks to registered listeners. attachToActivity picks the support
 * or platform fragment manager from the context's type. It then either adds a new listener
 * fragment under a fixed tag or appends the listener to the fragment already there, and marks the
 * activity's intent with a boolean extra. detachFromActivity acts only when that extra is true; it
 * removes the tagged fragment with every listener it holds and clears the flag. Both paths skip
 * finishing or destroyed activities and turn any exception into a log line.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 *  Activity生命周期监听帮助类
 */
public class ActivityLifeCycleHelper {

    /**
     * 生命周期监听
     */
    public interface LifeCycleListener {
        /**
         * Each method mirrors the listener fragment's callback of the same stage. The exception is
         * onAttached, which attachToActivity calls itself right after the fragment is added or
         * found, not a fragment callback.
         */
        void onCreated();
        void onStarted();
        void onResumed();
        void onPaused();
        void onStopped();
        void onDestroyed();
        void onAttached();
        void onDetached();
    }

    private static final String TAG = "TAG";

    /**
     * Used both as the fragment tag and as the intent extra key, so each activity has at most one
     * listener fragment, found by this name.
     */
    private static final String LTAG = "ActivityLifeCycleListener";

    /**
     * Activity.isDestroyed exists only from API 17, so below that the short-circuit skips it and
     * only isFinishing is checked.
     */
    private static boolean isActivityAlive(android.app.Activity activity) {
        return !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !activity.isDestroyed());
    }

    /**
     * Same check for support activities; Java picks this overload for a FragmentActivity because
     * it is the more specific type.
     */
    private static boolean isActivityAlive(FragmentActivity activity) {
        return !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || !activity.isDestroyed());
    }

    /**
     * 附加到Activity生命周期
     */
    public static void attachToActivity(Context context, LifeCycleListener listener) {
        try {
            if (context != null) {
                // FragmentActivity is tested first because it is also an android.app.Activity; in
                // the other order, support activities would take the platform branch.
                if (context instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) context;
                    if (isActivityAlive(activity)) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if (!fragmentManager.isDestroyed()) {
                            // Reusing an existing tagged fragment keeps one fragment per activity,
                            // with all listeners sharing it.
                            Fragment fragment = fragmentManager.findFragmentByTag(LTAG);
                            if (fragment == null) {
                                // commitAllowingStateLoss does not throw if the activity's state
                                // was already saved. The transaction runs later, so the listener's
                                // callbacks begin only after it executes.
                                fragmentManager.beginTransaction().add(FragmentFactory.createSupportFragment(listener), LTAG).commitAllowingStateLoss();
                            } else {
                                // The listener joins at whatever stage the fragment has reached,
                                // so callbacks already passed, such as onCreated, are not replayed
                                // to it. If a fragment of another class holds the tag, the cast
                                // throws and the catch below logs it.
                                FragmentFactory.SupportListenerFragment.class.cast(fragment).addListener(listener);
                            }
                            // This flag is the only thing detachFromActivity checks before it
                            // acts.
                            activity.getIntent().putExtra(LTAG, true);
                            listener.onAttached();
                            Log.d(TAG, "attachToActivity success");
                        }
                    }
                } else if (context instanceof android.app.Activity) {
                    android.app.Activity activity = (android.app.Activity) context;
                    if (isActivityAlive(activity)) {
                        android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                        // The platform FragmentManager.isDestroyed is also API 17, hence the same
                        // version guard.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !fragmentManager.isDestroyed()) {
                            android.app.Fragment fragment = fragmentManager.findFragmentByTag(LTAG);
                            if (fragment == null) {
                                fragmentManager.beginTransaction()
                                        .add(FragmentFactory.createPlatformFragment(listener), LTAG)
                                        .commitAllowingStateLoss();
                            } else {
                                FragmentFactory.PlatformListenerFragment.class.cast(fragment).addListener(listener);
                            }
                            activity.getIntent().putExtra(LTAG, true);
                            listener.onAttached();
                            Log.d(TAG, "attachToActivity success");
                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "attachToActivity error; " + e );
        }
    }

    /**
     * <p>Title: detachFromActivity</p>
     * <p>Description: 解除附着到Activity的生命周期</p>
     */
    public static void detachFromActivity(Context context) {
        try {
            if (context != null) {
                if (context instanceof FragmentActivity) {
                    FragmentActivity activity = (FragmentActivity) context;
                    // Without the flag set by attachToActivity the call does nothing, even if a
                    // tagged fragment exists.
                    if (isActivityAlive(activity) && activity.getIntent().getBooleanExtra(LTAG, false)) {
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        if (!fragmentManager.isDestroyed()) {
                            Fragment fragment = fragmentManager.findFragmentByTag(LTAG);
                            if (fragment != null) {
                                // Removing the fragment drops every listener attached through it,
                                // not just one caller's. As the fragment is torn down, they still
                                // receive its remaining teardown callbacks.
                                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                            // The flag is cleared even when no tagged fragment was found.
                            activity.getIntent().putExtra(LTAG, false);
                            Log.d(TAG, "detachFromActivity success");
                        }
                    }
                } else if (context instanceof android.app.Activity) {
                    android.app.Activity activity = (android.app.Activity) context;
                    if (isActivityAlive(activity) && activity.getIntent().getBooleanExtra(LTAG, false)) {
                        android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !fragmentManager.isDestroyed()) {
                            android.app.Fragment fragment = fragmentManager.findFragmentByTag(LTAG);
                            if (fragment != null) {
                                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                            activity.getIntent().putExtra(LTAG, false);
                            Log.d(TAG, "detachFromActivity success");
                        }
                    }
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "detachFromActivity error; " + e );
        }
    }

    /**
     * Builds the two kinds of listener fragment; each factory method registers the first listener
     * before the fragment is added.
     */
    public static class FragmentFactory {
        public static android.app.Fragment createPlatformFragment(LifeCycleListener listener) {
            return new PlatformListenerFragment().addListener(listener);
        }
        public static Fragment createSupportFragment(LifeCycleListener listener) {
            return new SupportListenerFragment().addListener(listener);
        }

        public static class SupportListenerFragment  extends Fragment {

            /**
             * Listeners are kept in registration order and duplicates are not filtered, so adding
             * the same listener twice makes it receive every callback twice.
             */
            List<LifeCycleListener> listeners = new ArrayList<>();

            /**
             * Returns this so the factory can add and return in one expression.
             */
            public SupportListenerFragment addListener(LifeCycleListener listener) {
                this.listeners.add(listener);
                return this;
            }

            /**
             * super runs first, then listeners are notified in list order; every callback below
             * follows the same pattern.
             */
            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                for (LifeCycleListener listener : listeners) listener.onCreated();
            }

            @Override
            public void onStart() {
                super.onStart();
                for (LifeCycleListener listener : listeners) listener.onStarted();
            }

            @Override
            public void onResume() {
                super.onResume();
                for (LifeCycleListener listener : listeners) listener.onResumed();
            }

            @Override
            public void onPause() {
                super.onPause();
                for (LifeCycleListener listener : listeners) listener.onPaused();
            }

            @Override
            public void onStop() {
                super.onStop();
                for (LifeCycleListener listener : listeners) listener.onStopped();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                for (LifeCycleListener listener : listeners) listener.onDestroyed();
            }

            @Override
            public void onDetach() {
                // On removal, this fires after onDestroy, so onDetached is the last callback a
                // listener receives.
                super.onDetach();
                for (LifeCycleListener listener : listeners) listener.onDetached();
            }
        }


        /**
         * Counterpart of the support fragment for plain android.app.Activity hosts, with the same
         * forwarding order.
         */
        public static  class PlatformListenerFragment  extends android.app.Fragment {

            List<LifeCycleListener> listeners = new ArrayList<>();

            public PlatformListenerFragment addListener(LifeCycleListener listener) {
                this.listeners.add(listener);
                return this;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                for (LifeCycleListener listener : listeners) listener.onCreated();
            }

            @Override
            public void onStart() {
                super.onStart();
                for (LifeCycleListener listener : listeners) listener.onStarted();
            }

            @Override
            public void onResume() {
                super.onResume();
                for (LifeCycleListener listener : listeners) listener.onResumed();
            }

            @Override
            public void onPause() {
                super.onPause();
                for (LifeCycleListener listener : listeners) listener.onPaused();
            }

            @Override
            public void onStop() {
                super.onStop();
                for (LifeCycleListener listener : listeners) listener.onStopped();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                for (LifeCycleListener listener : listeners) listener.onDestroyed();
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
            }

            @Override
            public void onDetach() {
                super.onDetach();
                for (LifeCycleListener listener : listeners) listener.onDetached();
            }
        }
    }

}
