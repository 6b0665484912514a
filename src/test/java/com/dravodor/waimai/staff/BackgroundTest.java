/*
 * Robolectric tests of the rider app's background work, run against a stub server whose shared
 * `server.state` the tests seed and read. Location fixes fed into the location service are checked
 * on the server's staff record, and a fix given to the main screen is checked in the distance text
 * on new-order rows. An order or an urge added on the server must each post notification id 1 with
 * its own title. A raised staff version must open an update dialog whose positive button starts a
 * view intent for the download link. Writes to the server state, and the polled reads, are made
 * inside `synchronized (server.state)`.
 */
package com.dravodor.waimai.staff;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.dravodor.waimai.staff.fragment.ToCompleteFragment;
import com.dravodor.waimai.staff.notification.BrivevelService;
import com.dravodor.waimai.staff.notification.LocationService;
import com.dravodor.waimai.staff.untils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Position upload, new-order and urge notifications, and the update check. */
public class BackgroundTest extends AppTest {

    private static AMapLocation fix(double lat, double lng) {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    /**
     * Polling condition for `waitFor`: true once staff "1" on the server has exactly this latitude
     * string. The comparison is textual, so "30.27" must match the server's stored form. The read
     * holds the state lock so it does not race a server thread writing the record.
     */
    private static Callable<Boolean> riderAt(final String lat) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.state) {
                    return lat.equals(server.state.staffById("1").lat);
                }
            }
        };
    }

    @Test
    public void positionIsUploadedAndKeptForDistances() {
        MainActivity main = login();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Drains the started-service queue until the LocationService intent turns up. The loop has
        // no other exit, so it relies on `login()` having started that service.
        while (!LocationService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Builds the service from the intent that was actually started, not from a fresh one.
        LocationService service = Robolectric.buildService(LocationService.class, started).create().get();
        service.onLocationChanged(fix(30.27, 120.15));
        waitFor(riderAt("30.27"));
        service.onLocationChanged(fix(30.27005, 120.15));
        AMapLocation failed = fix(0, 0);
        failed.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
        service.onLocationChanged(failed);
        quiet();
        waitFor(riderAt("30.27"));
        service.onLocationChanged(fix(30.2705, 120.15));
        waitFor(riderAt("30.2705"));

        // The main screen gets its own fix, separate from the service. The distance on each
        // new-order row is measured from this position.
        main.onLocationChanged(fix(30.2705, 120.15));
        main.findViewById(R.id.order_page).performClick();
        PullToRefreshListView list = (PullToRefreshListView) fragment(main, ToCompleteFragment.class).getView()
                .findViewById(R.id.tocomplete_listview);
        pull(list, true);
        quiet();
        State.Order order = server.state.orderList(server.state.staffById("1"), "1").get(0);
        State.Shop shop = server.state.shop(order.shop_id);
        // The expected label is built with the app's own `Utils.getShortDistance`, from the shop's
        // stored coordinates to the position 30.2705, 120.15, so the test checks the wiring and
        // not the formula.
        assertEquals("距你:" + Utils.getShortDistance(Double.parseDouble(shop.lat), Double.parseDouble(shop.lng), 30.2705, 120.15),
                text(row(list, 0), R.id.seller_shop_distance));
    }

    @Test
    public void newOrdersAndUrgesAreNotified() throws Exception {
        // Turns on order reminders and vibration before login. `commit()` writes synchronously, so
        // the settings are in place when the service reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("SettingData", Context.MODE_PRIVATE).edit()
                .putBoolean("isOrderRemind", true).putBoolean("isVibrate", true).commit();
        login();
        Robolectric.buildService(BrivevelService.class).create();
        quiet();
        final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing may be posted until the server has something new.
        assertNull(shadowOf(manager).getNotification(1));

        Thread.sleep(1100);
        synchronized (server.state) {
            server.api.addOrder(new com.google.gson.JsonObject());
        }
        // Advances the main looper clock by 30 s so the service's scheduled work runs. `waitFor`
        // then covers the reply arriving off the main thread.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(1) != null;
            }
        });
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("您有新订单1个，快点接单吧", shadowOf(notification).getContentTitle());
        // The vibration setting saved above must show up as DEFAULT_VIBRATE in the notification's
        // defaults.
        assertTrue((notification.defaults & Notification.DEFAULT_VIBRATE) != 0);

        // Clears notification 1, so the check below only passes if the urge posts it again.
        manager.cancelAll();
        Thread.sleep(1100);
        com.google.gson.JsonObject urge = new com.google.gson.JsonObject();
        urge.addProperty("order_id", "1013");
        synchronized (server.state) {
            server.api.cui(urge);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(manager).getNotification(1) != null;
            }
        });
        assertEquals("您有新催单1个，快点处理吧", shadowOf(shadowOf(manager).getNotification(1)).getContentTitle());
    }

    @Test
    public void updateIsOfferedWhenTheServerHasAnotherVersion() {
        login();
        // With the version the server starts with, login brings up no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        synchronized (server.state) {
            server.state.config.staff_version = "2.1";
        }
        // Restarts the app after the version change so the check runs again on start-up.
        MainActivity main = (MainActivity) startApp();
        quiet();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals(server.state.config.staff_intro, shadowOf(dialog).getMessage().toString());

        // Marks external storage as mounted before the click. This is the case in which the
        // positive button is expected to open the download URL.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        quiet();
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.state.config.staff_download, download.getDataString());
    }
}
