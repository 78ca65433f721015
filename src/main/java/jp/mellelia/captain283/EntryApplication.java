/*
 * Sets up the application when its base context is attached: it keeps the instance in a static
 * context, loads the native library, resets the option mode and starts error reporting.
 */
package jp.mellelia.captain283;

import android.app.Application;
import android.content.Context;

import util001.framework.load;
import util001.notification.ErrReport;
import util001.notification.ErrUtil;

public class EntryApplication extends Application {
    public static Context mContext=null;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mContext=this;
        // Calling the empty entry() runs load's static initializer, so the native library is
        // loaded before ErrReport starts.
        load.entry();

        ErrUtil.optMode = 0;
        ErrReport.start(this);
        xinitx0_0_00();

    }

    public void xinitx0_0_00(){

    }

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
