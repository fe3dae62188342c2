/*
 * Checks that the app's launcher entry opens the scheduling form. It asks the package manager for
 * the launch intent, loads the activity class that intent names, and builds it through its full
 * start-up with that intent. It then checks the toolbar serves as the action bar with the app's
 * name, the labels hold their defaults and the make-call button exists.
 */
package com.fenlatia.fakecallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher starts MainActivity and the form opens. The README's start command. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Found from the manifest's launcher entry, so a wrong launcher activity fails here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> started = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // The cast fails unless the launcher activity is MainActivity.
        MainActivity form = (MainActivity) Robolectric.buildActivity(started, launch).setup().get();

        Toolbar toolbar = form.findViewById(R.id.toolbar);
        // Non-null only once the form has installed its toolbar as the support action bar.
        assertNotNull(form.getSupportActionBar());
        assertEquals(context.getString(R.string.app_name), toolbar.getTitle());
        assertEquals("Incoming call", form.IncCallTxt.getText().toString());
        assertEquals("", form.FakeName.getText().toString());
        assertNotNull(form.findViewById(R.id.make_call));
        System.out.println("Started " + started.getSimpleName() + ": " + toolbar.getTitle());
    }
}
