/*
 * Starts the app under Robolectric from its manifest and checks that MyApplication readied its
 * parts: a token written through the app's SP is read back through the HTTP library's SPHttp, the
 * database helper exists, and the HTTP base URL matches the collectmoney.api property.
 */
package com.solretro.collectmoneyapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.daolibrary.db.DBHelper;
import com.solretro.httplibrary.config.HttpConfig;
import com.solretro.httplibrary.utils.SPHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void startFromTheManifestReadiesStorageAndHttp() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        SP.getInstance().setToken("t-1");
        assertEquals("t-1", SPHttp.getInstance().getToken());
        assertNotNull(DBHelper.getInstance());
        // Without the property, the expected base URL falls back to the default that HttpConfig is
        // given.
        assertEquals(System.getProperty("collectmoney.api", "http://server.example/"), HttpConfig.HTTP_API);
    }
}
