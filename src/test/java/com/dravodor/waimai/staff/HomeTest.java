/*
 * Robolectric tests of the main screen: tab switching and styling, the two-press back exit, the
 * home card's shortcuts and counters, the statistics page with its charts, and the paged message
 * list. Each test starts with `login()` and works against numbers the stub server is seeded with,
 * such as 11 orders to accept, changing `server.state` under its lock where needed. The four
 * `int[]` tables are parallel and are indexed by tab position, which is also the main pager's page
 * index. The private helpers at the end check the card and the charts, join label texts, and read
 * the next started activity.
 */
package com.dravodor.waimai.staff;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravodor.waimai.staff.activity.IdentityAuth;
import com.dravodor.waimai.staff.activity.MessageActivity;
import com.dravodor.waimai.staff.activity.MoneyCenterActivity;
import com.dravodor.waimai.staff.activity.PersonCenterActivity;
import com.dravodor.waimai.staff.activity.SetUpActivity;
import com.dravodor.waimai.staff.fragment.CountFragment;
import com.dravodor.waimai.staff.fragment.HomeFragment;
import com.dravodor.waimai.staff.fragment.OrderFragment;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main tabs and back-to-exit, the home card and its shortcuts, statistics, messages. */
public class HomeTest extends AppTest {

    /**
     * Entry i of TABS, ICONS, LABELS and PRESSED belongs to the same tab, and i is the pager page
     * that tab shows.
     */
    private static final int[] TABS = {R.id.home_page, R.id.order_page, R.id.run_page, R.id.count_page};
    private static final int[] ICONS = {R.id.img_home, R.id.img_order, R.id.img_run, R.id.img_count};
    private static final int[] LABELS = {R.id.txt_home, R.id.txt_order, R.id.txt_run, R.id.txt_count};
    private static final int[] PRESSED = {R.mipmap.icon_home_press, R.mipmap.icon_order_press,
            R.mipmap.icon_run_press, R.mipmap.icon_count_press};

    @Test
    public void tabsSwitchAndRestyleAndBackTwiceCloses() throws InterruptedException {
        MainActivity main = login();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        int theme = main.getResources().getColor(R.color.theme_color);
        // Starts at 1 so the first click changes the page, and ends on 0 so home is also selected
        // from another tab.
        for (int tab : new int[]{1, 2, 3, 0}) {
            main.findViewById(TABS[tab]).performClick();
            assertEquals(tab, pager.getCurrentItem());
            for (int i = 0; i < 4; i++) {
                ImageView icon = (ImageView) main.findViewById(ICONS[i]);
                // Exactly the selected tab may have its pressed icon and theme-coloured label. For
                // every other tab both comparisons must be false.
                assertEquals(i == tab, shadowOf(icon.getDrawable()).getCreatedFromResId() == PRESSED[i]);
                assertEquals(i == tab, ((TextView) main.findViewById(LABELS[i])).getCurrentTextColor() == theme);
            }
        }

        // The first back press only shows a toast. After 2.1 s the second press shows the toast
        // again (two toasts in all), so the exit window is shorter than 2.1 s. The third press,
        // inside the window, finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出外卖配送端", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals("too late: only the toast again", 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShortcutsOpenTheirPages() {
        MainActivity main = login();
        View home = fragment(main, HomeFragment.class).getView();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        ViewPager orders = (ViewPager) fragment(main, OrderFragment.class).getView().findViewById(R.id.order_viewpager);
        // Each pair is a shortcut view id and the order sub-page it must open: completed 2, new 0,
        // waiting 1, order centre 0. Every shortcut must also land the outer pager on tab 1.
        int[][] shortcuts = {{R.id.ll_complete_order, 2}, {R.id.ll_new_order, 0}, {R.id.ll_wait_deal, 1},
                {R.id.rl_order_center, 0}};
        for (int[] s : shortcuts) {
            // Returns to home first so each shortcut is clicked from the home tab and not from the
            // orders tab the last one opened.
            main.findViewById(R.id.home_page).performClick();
            home.findViewById(s[0]).performClick();
            assertEquals(1, pager.getCurrentItem());
            assertEquals(s[1], orders.getCurrentItem());
            quiet();
        }
        main.findViewById(R.id.home_page).performClick();
        home.findViewById(R.id.rl_count_center).performClick();
        assertEquals(3, pager.getCurrentItem());

        Object[][] screens = {{R.id.rl_money_center, MoneyCenterActivity.class},
                {R.id.rl_person_center, PersonCenterActivity.class}, {R.id.iv_set_up, SetUpActivity.class},
                {R.id.rl_message_notify, MessageActivity.class}};
        // `started()` consumes one intent per click, so each assertion sees only the activity its
        // own shortcut started.
        for (Object[] s : screens) {
            home.findViewById((Integer) s[0]).performClick();
            assertEquals(((Class<?>) s[1]).getName(), started(main));
        }
    }

    @Test
    public void homeCardShowsCountersBadgeAndVerificationState() {
        MainActivity main = login();
        View home = fragment(main, HomeFragment.class).getView();
        PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) home.findViewById(R.id.home_scroll);
        // Seeded figures: 11 new, 2 delivering, 2 done, 1 unread message, and an identity that is
        // not yet submitted.
        assertEquals("11", text(home, R.id.order_jie_count));
        assertEquals("2", text(home, R.id.order_pei_count));
        assertEquals("2", text(home, R.id.order_end_count));
        assertEquals("1", text(home, R.id.msg_number));
        assertCard(home, "您还未提交身份认证资料", "请立即认证");
        home.findViewById(R.id.rl_card_desc).performClick();
        assertEquals(IdentityAuth.class.getName(), started(main));

        synchronized (server.state) {
            server.api.addOrder(new JsonObject());
            server.state.message("1", "新通知", "内容", "1", "");
            // Adding an order and an unread message should raise the counts to 12 and 2. Setting
            // an ID number on the staff record should move the card to awaiting review.
            server.state.staffByMobile("13800000001").id_number = "110101199003071234";
        }
        pull(scroll, true);
        quiet();
        assertEquals("12", text(home, R.id.order_jie_count));
        assertEquals("2", text(home, R.id.msg_number));
        assertFalse("a good load shows no error", hudShown());
        assertCard(home, "等待管理员审核", "请耐心等待");

        synchronized (server.state) {
            // With every message read the badge must be GONE. verify_name "2" shows the rejected
            // card, whose tap reopens IdentityAuth, and "1" hides the card.
            for (State.Msg m : server.state.messages) m.is_read = "1";
            server.state.staffByMobile("13800000001").verify_name = "2";
        }
        pull(scroll, true);
        quiet();
        assertEquals(View.GONE, home.findViewById(R.id.msg_number).getVisibility());
        assertCard(home, "拒绝", "请重新认证");
        home.findViewById(R.id.rl_card_desc).performClick();
        assertEquals(IdentityAuth.class.getName(), started(main));

        synchronized (server.state) {
            server.state.staffByMobile("13800000001").verify_name = "1";
        }
        pull(scroll, true);
        quiet();
        assertEquals(View.GONE, home.findViewById(R.id.rl_card_desc).getVisibility());
    }

    @Test
    public void statisticsShowOrderAndMoneyWithCharts() {
        MainActivity main = login();
        synchronized (server.state) {
            // Completing order 1014 now and crediting 6.00 makes today 1 order and 6.00. The week,
            // month and total figures of 5 and 35.00 mean the seeded data adds 4 more orders and
            // 29.00 inside this week.
            State.Order order = server.state.order("1014");
            order.setStatus("4");
            order.end_time = String.valueOf(State.now());
            server.state.credit(server.state.staffById("1"), new BigDecimal("6.00"), "订单1014配送费", "order", "1014");
        }
        main.findViewById(R.id.count_page).performClick();
        quiet();
        View count = fragment(main, CountFragment.class).getView();
        assertEquals("1 5 5 5", texts(count, R.id.tv_today_order, R.id.tv_week_order, R.id.tv_month_order,
                R.id.tv_accumulate_order));
        // Each chart must have one point per day, the last point equal to today's figure and the
        // points summing to the period total. For example, 7 points end at 1 and add up to 5.
        assertChart(count, R.id.order_line_week, 7, 1, 5);
        assertChart(count, R.id.order_line_month, 30, 1, 5);

        count.findViewById(R.id.count_money).performClick();
        quiet();
        assertEquals("6.00 35.00 35.00 35.00", texts(count, R.id.tv_today_money, R.id.tv_week_money,
                R.id.tv_month_money, R.id.tv_accumulate_money));
        assertChart(count, R.id.money_line_week, 7, 6, 35);
        assertChart(count, R.id.money_line_month, 30, 6, 35);

        // Switching back to orders must redraw the order chart with the same figures.
        count.findViewById(R.id.count_order).performClick();
        quiet();
        assertChart(count, R.id.order_line_week, 7, 1, 5);

        synchronized (server.state) {
            // Dropping every server token makes the next load come back with the not-logged-in
            // tip.
            server.state.tokens.clear();
        }
        count.findViewById(R.id.count_order).performClick();
        waitForTip();
        assertEquals("请先登录", tip());
    }

    @Test
    public void messagesPageAndATapMarksOneRead() throws IOException {
        synchronized (server.state) {
            // Ten extra messages are added ahead of the seeded ones, so the first page is exactly
            // these ten.
            for (int i = 0; i < 10; i++) server.state.message("1", "通知" + i, "内容" + i, "1", "");
        }
        MainActivity main = login();
        fragment(main, HomeFragment.class).getView().findViewById(R.id.rl_message_notify).performClick();
        MessageActivity messages = next(main);
        quiet();
        PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.lv_message_notify);
        assertEquals(10, rows(list));
        // A load-more made while offline must not change the list. The real one that follows adds
        // the 3 seeded messages, giving 13, and a further pull adds none.
        offline(() -> pull(list, false));
        pull(list, false);
        quiet();
        assertEquals(13, rows(list));
        pull(list, false);
        quiet();
        assertEquals("nothing past the end", 13, rows(list));
        assertEquals("欢迎加入", text(row(list, 12), R.id.tv_msg_title));
        assertEquals("系统通知", text(row(list, 10), R.id.tv_msg_title));
        assertEquals("未读", text(row(list, 10), R.id.tv_msg_status));
        assertEquals("已读", text(row(list, 11), R.id.tv_msg_status));

        tapRow(list, 10);
        quiet();
        synchronized (server.state) {
            // Tapping row 10 marks the server's third message (msg_id 3) as read. The list then
            // reloads to its first page of 10, and loading more shows that row as read.
            assertEquals("3 1", server.state.messages.get(2).msg_id + " " + server.state.messages.get(2).is_read);
        }
        assertEquals("back to page one", 10, rows(list));
        pull(list, false);
        quiet();
        assertEquals("系统通知", text(row(list, 10), R.id.tv_msg_title));
        assertEquals("已读", text(row(list, 10), R.id.tv_msg_status));
    }

    /**
     * The card must be visible, with the given status and note texts.
     */
    private static void assertCard(View home, String status, String note) {
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_card_desc).getVisibility());
        assertEquals(status, text(home, R.id.tv_card_status));
        assertEquals(note, text(home, R.id.tv_note));
    }

    /** The chart has that many points, the last (today) and their sum as given. */
    private static void assertChart(View root, int id, int points, float today, float sum) {
        // Only the first line of the chart is checked. The sum is a float, so both comparisons
        // allow 0.001.
        List<PointValue> values = ((LineChartView) root.findViewById(id)).getLineChartData().getLines().get(0).getValues();
        assertEquals(points, values.size());
        assertEquals(today, values.get(points - 1).getY(), 0.001);
        float total = 0;
        for (PointValue v : values) total += v.getY();
        assertEquals(sum, total, 0.001);
    }

    private static String texts(View root, int... ids) {
        StringBuilder out = new StringBuilder();
        // A space goes before a text only once the builder holds something, so "1","5","5","5"
        // joins to "1 5 5 5". If the first text is empty, no space separates it from the second.
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(text(root, id));
        return out.toString();
    }

    private static String started(MainActivity main) {
        // Consumes the next started activity from the shadow's queue, so two calls in a row return
        // two different starts.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }
}
