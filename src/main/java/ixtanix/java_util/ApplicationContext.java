/*
 * Holds one process-wide Android Context and main activity so that static helpers elsewhere can
 * reach them without passing them around. The holder class creates the single instance the first
 * time getInstance is called. Both fields stay null until their setters run, so the setters must
 * be called before anything reads them.
 */
package ixtanix.java_util;

import android.content.Context;

import ixtanix.activity.ActivityBaseAndroid;

public class ApplicationContext
{
    private Context context;
    private ActivityBaseAndroid main_activity;

    private static class ApplicationContextHolder
    {
        private static final ApplicationContext INSTANCE = new ApplicationContext();
    }

    private ApplicationContext()
    {
    }

    public static ApplicationContext getInstance()
    {
        return ApplicationContextHolder.INSTANCE;
    }

    public Context getApplicationContext()
    {
        return this.context;
    }

    public void setApplicationContext(Context context)
    {
        this.context = context;
    }

    public ActivityBaseAndroid getMainActivity()
    {
        return this.main_activity;
    }

    public void setMainActivity(ActivityBaseAndroid activity)
    {
        this.main_activity = activity;
    }
}
