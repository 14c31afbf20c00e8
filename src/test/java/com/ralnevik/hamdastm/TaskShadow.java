/*
 * Tests that list this shadow in @Config read taskRemoved through Shadow.extract to tell
 * finishAndRemoveTask from a plain finish. The call still passes on to ShadowActivity, so
 * isFinishing becomes true.
 */
package com.ralnevik.hamdastm;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Robolectric's Activity shadow, which also records that finishAndRemoveTask was called. */
@Implements(Activity.class)
public class TaskShadow extends ShadowActivity {
    boolean taskRemoved;

    @Implementation
    @Override
    protected void finishAndRemoveTask() {
        taskRemoved = true;
        super.finishAndRemoveTask();
    }
}
