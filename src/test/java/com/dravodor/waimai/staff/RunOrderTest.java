/*
 * Tests the errand tab against the stub server: the new, pending and finished lists, accepting an
 * errand, moving one through its steps, settlement, the errand detail and the hand-off to a map
 * route. Each test logs in with `runTab`, seeds or changes `server.state` under its lock, and then
 * polls the screen with `waitRows`, `shows` or `hasImage` until it reaches the expected state.
 * Tips and confirm dialogs are handled through `tipAfter` and `call`, which press a control and
 * then read or answer the latest dialog. `standAt` feeds a position to the main activity, and
 * `forgetPosition` zeroes the static position fields after every test.
 */
package com.dravodor.waimai.staff;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodor.waimai.staff.activity.PhotoViewActivity;
import com.dravodor.waimai.staff.activity.RunOrderDetailsActivity;
import com.dravodor.waimai.staff.fragment.RunCompleteFragment;
import com.dravodor.waimai.staff.fragment.RunFragment;
import com.dravodor.waimai.staff.fragment.RunToCompleteFragment;
import com.dravodor.waimai.staff.fragment.RunWaitFragment;
import com.dravodor.waimai.staff.model.Global;
import com.amap.api.location.AMapLocation;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Errands: new, pending and finished lists, settlement, the errand detail and the route hand-off. */
public class RunOrderTest extends AppTest {

    @After
    public void forgetPosition() {
        Global.latitude = 0;
        Global.longitude = 0;
    }

    @Test
    public void newErrandsPageAndAccept() throws IOException {
        MainActivity main = runTab();
        PullToRefreshListView list = list(main, RunToCompleteFragment.class);
        // The first page holds 10 rows, newest first, so errand 2011 sits at the top.
        waitRows(list, 10);
        assertEquals("2011", text(row(list, 0), R.id.tv_run_order_id));
        // A separate local variable is needed because `list` is reassigned later and so cannot be
        // captured by the lambda.
        PullToRefreshListView errands = list;
        // A load-more attempt is made offline; the retry then must grow the list from 10 to 11
        // rows, with 2001 at the end, so the failed attempt neither dropped rows nor blocked the
        // next load.
        offline(() -> pull(errands, false));
        pull(list, false);
        waitRows(list, 11);
        assertEquals("2001", text(row(list, 10), R.id.tv_run_order_id));

        synchronized (server.state) {
            // Another rider takes 2010 on the server before it is tapped, so accepting it must
            // fail with the taken-by-another tip.
            server.state.paotui("2010").staff_id = "2";
        }
        assertEquals("该订单已由其他配送员配送", tipAfter(row(list, 1).findViewById(R.id.tv_order_status)));
        assertEquals("接单", text(row(list, 0), R.id.tv_order_status));
        assertEquals("接单成功", tipAfter(row(list, 0).findViewById(R.id.tv_order_status)));
        // 11 rows become 9 because both 2011, now accepted, and 2010, taken by someone else, leave
        // the new list.
        waitRows(list, 9);
        assertFalse(hudShown());
        synchronized (server.state) {
            // Accepting must store this rider and order status `"1"` on the server.
            assertEquals("1", server.state.paotui("2011").staff_id);
            assertEquals("1", server.state.paotui("2011").order_status);
        }
        tab(main, RunFragment.class, R.id.order_wait_deal);
        list = list(main, RunWaitFragment.class);
        assertEquals("2011", text(row(list, 0), R.id.tv_run_order_id));
    }

    @Test
    public void errandWithoutShopPointOrCustomerPoint() {
        synchronized (server.state) {
            // Clearing 2011's shop address and coordinates checks that the row and the detail cope
            // with an errand that has no shop point.
            server.state.paotui("2011").o_addr = "";
            server.state.paotui("2011").o_lat = "";
            server.state.paotui("2011").o_lng = "";
        }
        MainActivity main = runTab();
        standAt(main, 30.2893, 120.1556);
        PullToRefreshListView list = list(main, RunToCompleteFragment.class);
        waitRows(list, 10);
        View shopless = row(list, 0);
        assertEquals("the customer of 2011 is where the rider is", "距你:0", text(shopless, R.id.customer_distance));
        // Passes 2011's row as the recycled view for position 1, so any state the adapter fails to
        // reset would show up on 2010's row.
        View recycled = list.getRefreshableView().getAdapter().getView(1, shopless, list.getRefreshableView());
        assertEquals("2010", text(recycled, R.id.tv_run_order_id));
        assertEquals(null, ((TextView) recycled.findViewById(R.id.customer_desc)).getCompoundDrawables()[0]);

        synchronized (server.state) {
            // 2010 loses its customer point before its detail opens; the detail must still show
            // its buy address.
            server.state.paotui("2010").lat = "";
            server.state.paotui("2010").lng = "";
        }
        tapRow(list, 1);
        RunOrderDetailsActivity detail = next(main);
        waitFor(shows(detail, R.id.tv_run_order_id, "2010"));
        assertEquals("武林广场", text(detail, R.id.buy_address));

        synchronized (server.state) {
            // With every token gone the server refuses the refresh, and the detail must show the
            // login tip.
            server.state.tokens.clear();
        }
        pull((PullToRefreshScrollView) detail.findViewById(R.id.run_order_scrollView), true);
        waitForTip();
        assertEquals("请先登录", tip());
    }

    @Test
    public void pendingErrandsMoveOnAndBuyErrandIsSettled() {
        synchronized (server.state) {
            // Status `"1"` puts 2013 into the pending list, making three rows there.
            server.state.paotui("2013").setStatus("1");
        }
        MainActivity main = runTab();
        tab(main, RunFragment.class, R.id.order_wait_deal);
        PullToRefreshListView list = list(main, RunWaitFragment.class);
        waitRows(list, 3);
        assertEquals("2012", text(row(list, 2), R.id.tv_run_order_id));
        step(list, 2, "已取件", "已送达");
        // Once 2012 is marked delivered it has no further step and leaves the list, so 3 rows drop
        // to 2, and 2013 moves to position 1.
        step(list, 2, "已送达", null);
        waitRows(list, 2);
        step(list, 1, "已购买", "已送达");
        step(list, 1, "已送达", "结算");

        // The settlement dialog shows the errand's fees; submitting it empty gives the
        // enter-amount tip.
        row(list, 1).findViewById(R.id.tv_order_status).performClick();
        Dialog settle = ShadowDialog.getLatestDialog();
        assertEquals("10.00", text(settle.getWindow().getDecorView(), R.id.tv_send_cost));
        assertEquals("60.00", text(settle.getWindow().getDecorView(), R.id.tv_manager_money));
        assertEquals("请输入结算金额", tipAfter(settle.findViewById(R.id.positiveButton)));
        // The row is tapped again to open a new dialog for the second try.
        row(list, 1).findViewById(R.id.tv_order_status).performClick();
        settle = ShadowDialog.getLatestDialog();
        ((EditText) settle.findViewById(R.id.et_input_total_money)).setText("65.5");
        assertEquals("订单设置成功", tipAfter(settle.findViewById(R.id.positiveButton)));
        waitRows(list, 1);
        assertFalse(hudShown());
        synchronized (server.state) {
            // `"65.5"` as typed is stored on the server as `"65.50"`.
            assertEquals("65.50", server.state.paotui("2013").jiesuan_amount);
            assertEquals("19.00", server.state.staffById("1").money);
        }
        tab(main, RunFragment.class, R.id.order_complete);
        list = list(main, RunCompleteFragment.class);
        // Both settled errands now appear in the finished tab, newest first.
        assertEquals("2013 2012", text(row(list, 0), R.id.tv_run_order_id) + " " + text(row(list, 1), R.id.tv_run_order_id));
    }

    @Test
    public void finishedErrandsList() {
        MainActivity main = runTab();
        tab(main, RunFragment.class, R.id.order_complete);
        PullToRefreshListView list = list(main, RunCompleteFragment.class);
        waitRows(list, 2);
        assertEquals("2016", text(row(list, 0), R.id.tv_run_order_id));
        assertEquals("已完成", text(row(list, 0), R.id.tv_order_status));
        assertEquals("已送达", text(row(list, 1), R.id.tv_order_status));
        tapRow(list, 1);
        // The tapped finished row opens a screen that carries the errand id in the `paotui_id`
        // extra.
        assertEquals("2015", next(main).getIntent().getStringExtra("paotui_id"));
    }

    @Test
    public void finishedErrandsErrorReplyLeavesNoLoadingHud() {
        MainActivity main = runTab();
        synchronized (server.state) {
            // Tokens are cleared first, so loading the finished tab gets an error reply.
            server.state.tokens.clear();
        }
        fragment(main, RunFragment.class).getView().findViewById(R.id.order_complete).performClick();
        // The HUD must be up right after the click and gone after the error, so a failed load
        // cannot leave it stuck on screen.
        assertTrue(hudShown());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !hudShown();
            }
        });
        waitForTip();
        assertEquals("请先登录", tip());
    }

    @Test
    public void errandDetailWithPhotoVoiceAndActions() {
        synchronized (server.state) {
            // These two amounts make the total shown below: 12.10 + 40.20 = 52.30.
            server.state.paotui("2011").paotui_amount = "12.10";
            server.state.paotui("2011").danbao_amount = "40.20";
        }
        MainActivity main = runTab();
        // Stands at the shop point of 2011, so the distance to the buy address is 0.
        standAt(main, 30.2697, 120.1318);
        PullToRefreshListView list = list(main, RunToCompleteFragment.class);
        waitRows(list, 10);
        tapRow(list, 0);
        RunOrderDetailsActivity detail = next(main);
        waitFor(shows(detail, R.id.tv_run_order_id, "2011"));
        assertEquals("黄龙体育中心", text(detail, R.id.buy_address));
        assertEquals("距你:0", text(detail, R.id.tv_buy_distance));
        assertEquals("距客户:3162", text(detail, R.id.tv_receive_distance));
        assertEquals("赵同学", text(detail, R.id.tv_customer_name));
        assertEquals("￥52.30", text(detail, R.id.tv_total_money));
        assertEquals("1s", text(detail, R.id.tv_voice_time));

        waitFor(hasImage(detail));
        detail.findViewById(R.id.iv_photo).performClick();
        Activity photo = next(detail);
        assertTrue(photo instanceof PhotoViewActivity);
        waitFor(hasImage(photo));

        // Registers a 1000 ms clip for the voice URL so the shadow media player can prepare and
        // play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://files.example/attachs/paotui/voice/2011.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        View voice = detail.findViewById(R.id.yuying);
        voice.performClick();
        // The voice button is not clickable while playing; advancing the main looper 2 s passes
        // the 1 s end, which makes it clickable again.
        assertFalse("playing", voice.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(voice.isClickable());

        call(detail, R.id.iv_customer_call, "您确定要拨打收货人电话：13900000013?", "tel:13900000013");
        // The action button reports success and then must change its label to the next step.
        assertEquals("订单成功", tipAfter(detail.findViewById(R.id.run_order_btn)));
        waitFor(shows(detail, R.id.run_order_btn, "已购买"));

        tab(main, RunFragment.class, R.id.order_wait_deal);
        list = list(main, RunWaitFragment.class);
        // Position 3 of the pending list, now with 2011 added, is errand 2012.
        tapRow(list, 3);
        RunOrderDetailsActivity song = next(main);
        waitFor(shows(song, R.id.tv_run_order_id, "2012"));
        assertEquals("刘先生", text(song, R.id.buy_name));
        call(song, R.id.iv_buy_call, "您确定要拨打电话：13900000021?", "tel:13900000021");
    }

    @Test
    public void routeMapFromRowAndDetail() {
        MainActivity main = runTab();
        PullToRefreshListView list = list(main, RunToCompleteFragment.class);
        waitRows(list, 10);
        // Both the row's map button and the detail's map button open a screen that must start the
        // same navigation intent.
        row(list, 0).findViewById(R.id.tv_map).performClick();
        assertRoute(next(main));

        tapRow(list, 0);
        RunOrderDetailsActivity detail = next(main);
        waitFor(shows(detail, R.id.tv_run_order_id, "2011"));
        detail.findViewById(R.id.map_btn).performClick();
        assertRoute(next(detail));
    }

    private static void assertRoute(Activity map) {
        // Reads the intent that the map screen itself started, not the one that opened the map
        // screen.
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        assertEquals("https://uri.amap.com/navigation", uri.getScheme() + "://" + uri.getHost() + uri.getPath());
        // Points are written as longitude, latitude and name, with six decimals: 120.1318 becomes
        // `120.131800`. `via` is the shop point and `to` is the customer.
        assertEquals("120.131800,30.269700,黄龙体育中心", uri.getQueryParameter("via"));
        assertEquals("120.155600,30.289300,杭州市拱墅区莫干山路100号", uri.getQueryParameter("to"));
    }

    /** The device reports the rider at that point. */
    private static void standAt(MainActivity main, double lat, double lng) {
        AMapLocation here = new AMapLocation("gps");
        here.setLatitude(lat);
        here.setLongitude(lng);
        // Calls the activity's location callback directly instead of going through a location
        // provider.
        main.onLocationChanged(here);
    }

    private static MainActivity runTab() {
        MainActivity main = login();
        main.findViewById(R.id.run_page).performClick();
        return main;
    }

    private static PullToRefreshListView list(MainActivity main, Class<? extends Fragment> type) {
        // All three errand fragments use the same list view id, so one lookup serves each tab.
        return (PullToRefreshListView) fragment(main, type).getView().findViewById(R.id.tocomplete_listview);
    }

    private static void waitRows(final PullToRefreshListView list, final int count) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the exact count, not at least that many, so a list that grows too far
                // also keeps waiting.
                return rows(list) == count;
            }
        });
    }

    /**
     * Returns a condition to poll rather than checking once, since the detail fills in after a
     * network reply.
     */
    private static Callable<Boolean> shows(final Activity activity, final int id, final String value) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(text(activity, id));
            }
        };
    }

    private static Callable<Boolean> hasImage(final Activity activity) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable() != null;
            }
        };
    }

    /** Taps the row's action labelled {@code label}; the row then shows {@code after} (null: left the list). */
    private static void step(final PullToRefreshListView list, final int position, String label, final String after) {
        assertEquals(label, text(row(list, position), R.id.tv_order_status));
        assertEquals("订单设置成功", tipAfter(row(list, position).findViewById(R.id.tv_order_status)));
        if (after != null) {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The row is looked up again on each poll, because the list may rebuild its
                    // views after the status changes.
                    return after.equals(text(row(list, position), R.id.tv_order_status));
                }
            });
        }
    }

    /** Taps the button, waits for the tip, closes it and returns its message. */
    private static String tipAfter(View button) {
        button.performClick();
        waitForTip();
        // The message is read before the dialog is dismissed.
        String message = tip();
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private static void call(Activity activity, int button, String caption, String tel) {
        activity.findViewById(button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(caption, text(confirm.getWindow().getDecorView(), R.id.tip_title));
        confirm.findViewById(R.id.tip_positive).performClick();
        // Confirming must start a direct call intent to the number in the caption, not a dial
        // screen.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals(tel, intent.getDataString());
    }
}
