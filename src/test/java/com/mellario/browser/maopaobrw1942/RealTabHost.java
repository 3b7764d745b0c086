package com.mellario.browser.maopaobrw1942;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric keeps a TabActivity's tabs out of the view tree and cannot start the activities a
 * tab embeds. These shadows put the real TabActivity, TabHost and TabSpec back, and start each
 * embedded activity once, as Robolectric starts any activity, handing its window to the tab.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {




    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    /** Keeps each tab's activity, as LocalActivityManager does: the shown one resumed, the other paused. */
    @Implements(LocalActivityManager.class)
    public static class EmbeddedActivities {

        private final Map<String, ActivityController<? extends Activity>> mStarted = new HashMap<>();
        private ActivityController<? extends Activity> mResumed;

        @Implementation
        public Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = mStarted.get(id);
            if (controller == null || controller != mResumed) {
                if (mResumed != null) {
                    mResumed.pause();
                }
                if (controller == null) {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    controller = Robolectric.buildActivity(type, intent).create().start();
                    mStarted.put(id, controller);
                }
                mResumed = controller.resume();
            }
            return controller.get().getWindow();
        }
    }
}
