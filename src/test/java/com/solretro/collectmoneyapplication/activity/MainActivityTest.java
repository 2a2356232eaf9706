/*
 * Checks how MainActivity routes at launch under Robolectric. With no stored user, it finishes
 * itself and starts LoginActivity. With a user id and account stored through SP, it stays open
 * with the device menu item selected and the fragment tagged "device" attached. TestEnv prepares
 * the server and services before each test.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.utils.SP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        TestEnv.server();
        TestEnv.services();
    }

    @Test
    public void loggedOutLauncherOpensLogin() {
        // setup() drives create, start and resume, so any redirect MainActivity makes while
        // launching has already happened when the assertions run.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(c.get().isFinishing());
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void loggedInLauncherShowsDeviceTab() {
        // The id and account are stored before the activity is built so that its launch sees a
        // signed-in user.
        SP.getInstance().setUserId(7);
        SP.getInstance().setUserAccount("13800000009");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottomNavigationView);
        assertEquals(R.id.device_menu, nav.getSelectedItemId());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("device"));
    }
}
