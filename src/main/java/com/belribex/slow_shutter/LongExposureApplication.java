package com.belribex.slow_shutter;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application class: holds the shared instance, sets up the image loader, reads the saved
 * captures and settings back, and tracks whether one of the app's activities is resumed.
 */
public final class LongExposureApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static LongExposureApplication instance;
    private final AppExecutors appExecutors = new AppExecutors();
    private boolean resumed;

    public static LongExposureApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        FileManager.Companion.getInstance().reload();
        Settings.Companion.getInstance().load(this);
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * The action of the app's show-ad broadcast.
     */
    public String getShowAdKey() {
        return getPackageName() + ".SHOW_AD";
    }

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public boolean isResumed() {
        return resumed;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
