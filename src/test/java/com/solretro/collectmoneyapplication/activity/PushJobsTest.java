/*
 * Checks push handling on the main screen against the stub server. A signed-in account registers a
 * device over HTTP and stores its id and serial in preferences, so the device tab shows it as
 * bound. The test then watches the unread badge on the Me tab: it shows for the welcome message,
 * clears when the message entry is opened, and shows again after a feedback reply is pushed. A
 * push whose body is the device id unbinds the device and resets the label.
 */
package com.solretro.collectmoneyapplication.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solretro.collectmoneyapplication.R;
import com.solretro.collectmoneyapplication.TestEnv;
import com.solretro.collectmoneyapplication.service.CollectionJobsTest;
import com.solretro.collectmoneyapplication.utils.SP;
import com.solretro.httplibrary.AppHttpUtils;
import com.solretro.httplibrary.bean.DeviceUpdateHttpBean;
import com.solretro.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void pushedMessageBadgesMeTabAndDeviceResetUnbinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestEnv.server();
        CollectionJobsTest.freshSingletons();
        long userId = CollectionJobsTest.signIn("13800000301");
        AppHttpUtils http = new AppHttpUtils();
        // The response bean carries the id the stub server assigned to the new device; that id is
        // also the body of the reset push later.
        int deviceId = ((DeviceUpdateHttpBean) CollectionJobsTest.call(l -> http.postAddDevice(userId, "BT_0101", "", "bt_ble=A0:B1:C2:D3:E6:01", "", l))).getData().getId();
        SP.getInstance().setDeviceId(deviceId);
        SP.getInstance().setDeviceSn("bt_ble=A0:B1:C2:D3:E6:01");
        TestEnv.services();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceFragment device = (DeviceFragment) main.getSupportFragmentManager().findFragmentByTag("device");
        TextView bound = device.requireView().findViewById(R.id.tv_bind_device);
        // Waiting for the label to change from the unbound text shows that the device tab has read
        // the stored device.
        TestEnv.waitFor("device bound", () -> !bound.getText().toString().equals(app.getString(R.string.unbound_device)));
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        nav.setSelectedItemId(R.id.me_menu);
        // The navigation bar's first child holds the item views; index 2 is the Me item, and the
        // badge is a view inside it.
        View badge = ((ViewGroup) ((ViewGroup) nav.getChildAt(0)).getChildAt(2)).findViewById(R.id.tv_public_type_new);
        // The Me tab's message check answers first (the welcome message is unread), and reading it clears the badge.
        TestEnv.waitFor("welcome badge", () -> badge.getVisibility() == View.VISIBLE);
        main.getSupportFragmentManager().findFragmentByTag("me").requireView().findViewById(R.id.img_public_type).performClick();
        assertEquals(View.GONE, badge.getVisibility());

        // A feedback entry is posted, the stub server replies to it, and a push announcing the
        // reply is delivered; the badge returning shows that the push made the app find a new
        // unread message.
        CollectionJobsTest.call(l -> http.postFeedback(userId, "", 1, "没有播报", "os", "sdk", "", l));
        ApiServer.replyFeedback("已为您处理");
        MessageReceiver.deliver(app, "客服回复", "{\"serviceType\":1,\"msgContent\":\"已为您处理\"}");
        TestEnv.waitFor("message badge", () -> badge.getVisibility() == View.VISIBLE);

        MessageReceiver.deliver(app, "收款神器设备重置通知", String.valueOf(deviceId));
        // The reset push carries this device's id, and the stored device id dropping to zero or
        // below marks the unbind.
        TestEnv.waitFor("unbound", () -> SP.getInstance().getDeviceId() <= 0);
        assertEquals(app.getString(R.string.unbound_device), bound.getText().toString());
    }
}
