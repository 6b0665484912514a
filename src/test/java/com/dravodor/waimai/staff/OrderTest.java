/*
 * Robolectric tests of the orders tab. The `@Before` method logs in and opens the tab, so every
 * test starts there with `main` set. Three finders look up the new, pending and completed lists
 * inside their own fragments. `ids` reads the order number of each row, and `indexOf` locates an
 * order or fails the test. The tests walk orders through accept, start delivery and complete
 * delivery, and check that they move between lists. They also cover paging, the empty panel, the
 * call confirmation, the detail page's prices and buttons, and the route map intent. Server data
 * is changed under the `server.state` lock before the screens reload it.
 */
package com.dravodor.waimai.staff;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dravodor.waimai.staff.activity.MapRoadActivity;
import com.dravodor.waimai.staff.activity.OrderDetailsActivity;
import com.dravodor.waimai.staff.fragment.CompleteFragment;
import com.dravodor.waimai.staff.fragment.HomeFragment;
import com.dravodor.waimai.staff.fragment.OrderFragment;
import com.dravodor.waimai.staff.fragment.ToCompleteFragment;
import com.dravodor.waimai.staff.fragment.WaitFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New, pending and completed food orders, the order detail and the route map. */
public class OrderTest extends AppTest {

    /**
     * Set fresh by `openOrderTab` before each test.
     */
    private MainActivity main;

    @Before
    public void openOrderTab() {
        main = login();
        main.findViewById(R.id.order_page).performClick();
        quiet();
    }

    private PullToRefreshListView newList() {
        return (PullToRefreshListView) fragment(main, ToCompleteFragment.class).getView().findViewById(R.id.tocomplete_listview);
    }

    private PullToRefreshListView pendingList() {
        return (PullToRefreshListView) fragment(main, WaitFragment.class).getView().findViewById(R.id.wait_listview);
    }

    /**
     * Uses the same view id as the new list but searches only CompleteFragment's view, so it finds
     * that fragment's own list.
     */
    private PullToRefreshListView completedList() {
        return (PullToRefreshListView) fragment(main, CompleteFragment.class).getView().findViewById(R.id.tocomplete_listview);
    }

    /**
     * Builds a view for each row in turn. `rows(list)` is read on every pass, so the result
     * matches the adapter's count at call time.
     */
    private static List<String> ids(PullToRefreshListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows(list); i++) {
            ids.add(text(row(list, i), R.id.tv_order_id));
        }
        return ids;
    }

    private static Callable<Boolean> rowCount(final PullToRefreshListView list, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list) == count;
            }
        };
    }

    /**
     * Fails with the full id list in the message instead of returning -1, so a missing order is
     * reported clearly.
     */
    private static int indexOf(PullToRefreshListView list, String orderId) {
        int index = ids(list).indexOf(orderId);
        assertTrue(orderId + " in " + ids(list), index >= 0);
        return index;
    }

    @Test
    public void newOrdersPageAndAccept() throws IOException {
        PullToRefreshListView list = newList();
        assertEquals(10, rows(list));
        // A failed load-more must leave the list as it was. The real one adds the 11th row, and a
        // refresh returns to 10.
        offline(() -> pull(list, false));
        pull(list, false);
        waitFor(rowCount(list, 11));
        pull(list, true);
        waitFor(rowCount(list, 10));

        View first = row(list, 0);
        String id = text(first, R.id.tv_order_id);
        assertEquals("接单", text(first, R.id.tv_order_status));
        first.findViewById(R.id.tv_order_status).performClick();
        waitForTip();
        assertEquals("接单成功", tip());
        quiet();
        // An accepted order must leave the new list and appear under pending with the
        // start-delivery action.
        assertFalse(ids(list).contains(id));
        tab(main, OrderFragment.class, R.id.order_wait_deal);
        assertEquals("开始配送", text(row(pendingList(), indexOf(pendingList(), id)), R.id.tv_order_status));
    }

    @Test
    public void noNewOrdersShowsTheEmptyPanel() {
        synchronized (server.state) {
            for (State.Order order : server.state.orders) {
                // Giving every order to another staff id leaves nothing to list, so the empty
                // panel replaces the list.
                order.staff_id = "9";
            }
        }
        pull(newList(), true);
        quiet();
        View page = fragment(main, ToCompleteFragment.class).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.nomsg).getVisibility());
        assertEquals(View.GONE, newList().getVisibility());
    }

    @Test
    public void pendingOrderStartThenDeliverAndCall() {
        tab(main, OrderFragment.class, R.id.order_wait_deal);
        PullToRefreshListView list = pendingList();
        View row = row(list, indexOf(list, "1013"));
        assertEquals("开始配送", text(row, R.id.tv_order_status));
        row.findViewById(R.id.tv_order_status).performClick();
        waitForTip();
        assertEquals("开始配送", tip());
        quiet();
        // The row is looked up again because the list reloaded after the first action, so the
        // earlier view is out of date.
        row = row(list, indexOf(list, "1013"));
        assertEquals("完成配送", text(row, R.id.tv_order_status));
        row.findViewById(R.id.tv_order_status).performClick();
        waitForTip();
        assertEquals("配送完成", tip());
        quiet();
        assertFalse(ids(list).contains("1013"));

        row(list, 0).findViewById(R.id.iv_customer_call).performClick();
        // The call goes through a confirm dialog. Only its positive button starts the ACTION_CALL
        // with the customer's number.
        ShadowDialog.getLatestDialog().findViewById(R.id.tip_positive).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000014", call.getDataString());

        tab(main, OrderFragment.class, R.id.order_complete);
        assertTrue(ids(completedList()).contains("1013"));
    }

    @Test
    public void refusedStartLeavesThePendingListUsable() {
        tab(main, OrderFragment.class, R.id.order_wait_deal);
        synchronized (server.state) {
            // With status "-1" the server refuses to start delivery. The tip must show and no
            // progress overlay may be left up.
            server.state.order("1013").setStatus("-1");
        }
        row(pendingList(), indexOf(pendingList(), "1013")).findViewById(R.id.tv_order_status).performClick();
        waitForTip();
        assertEquals("订单当前状态不能开始配送", tip());
        assertFalse(hudShown());
    }

    @Test
    public void completedOrders() {
        tab(main, OrderFragment.class, R.id.order_complete);
        PullToRefreshListView list = completedList();
        // Only two orders are completed in the seeded data, listed as 1015 then 1016.
        assertEquals("[1015, 1016]", ids(list).toString());
        assertEquals("已送达", text(row(list, 0), R.id.tv_order_status));
    }

    @Test
    public void detailFromTheHomeCardAndItsActions() throws IOException {
        main.findViewById(R.id.home_page).performClick();
        fragment(main, HomeFragment.class).getView().findViewById(R.id.ll_new_order).performClick();
        String id = text(row(newList(), 0), R.id.tv_order_id);
        State.Order order = server.state.order(id);
        synchronized (server.state) {
            // The settlement shown is the amount less the red packet and the first-order discount:
            // 19.90 − 5 − 3 = 11.90.
            order.amount = "19.90";
            order.hongbao = "5";
            order.first_youhui = "3";
        }
        tapRow(newList(), 0);
        OrderDetailsActivity detail = next(main);
        quiet();
        assertEquals(id, text(detail, R.id.order_id));
        assertEquals(order.contact, text(detail, R.id.customer_name));
        assertEquals(server.state.shop(order.shop_id).title, text(detail, R.id.seller_shop_name));
        ListView dishes = (ListView) detail.findViewById(R.id.lv_order_dish);
        assertEquals(order.products.size(), dishes.getAdapter().getCount());
        View dish = dishes.getAdapter().getView(0, null, dishes);
        assertEquals(order.products.get(0).product_name, text(dish, R.id.tv_dish_name));
        assertEquals("￥" + order.products.get(0).amount, text(dish, R.id.tv_dish_price));
        assertEquals("￥11.90", text(detail, R.id.tv_settment_price));
        assertEquals("首单立减3元", text(detail, R.id.tv_first_order));
        assertEquals("5元红包抵扣", text(detail, R.id.tv_hongbao));

        // Each pair is the label the detail button must show and the tip its click gives. After
        // the three steps the button reads as delivered.
        String[][] steps = {{"接单", "接单成功"}, {"开始配送", "开始配送"}, {"完成配送", "配送完成"}};
        for (String[] step : steps) {
            assertEquals(step[0], text(detail, R.id.order_btn));
            detail.findViewById(R.id.order_btn).performClick();
            waitForTip();
            assertEquals(step[1], tip());
            quiet();
        }
        assertEquals("已送达", text(detail, R.id.order_btn));

        // A reload that fails leaves the page there to pull again.
        PullToRefreshScrollView page = (PullToRefreshScrollView) detail.findViewById(R.id.order_scrollView);
        offline(() -> pull(page, true));
        assertTrue(page.isShown());
        pull(page, true);
        waitFor(() -> detail.findViewById(R.id.ll_order_content).isShown());
    }

    @Test
    public void routeMapFromRowAndDetail() {
        tab(main, OrderFragment.class, R.id.order_wait_deal);
        row(pendingList(), indexOf(pendingList(), "1014")).findViewById(R.id.tv_map).performClick();
        Uri route = routeOf(next(main));
        State.Order order = server.state.order("1014");
        State.Shop shop = server.state.shop(order.shop_id);
        // Both points in the route are given longitude first. "to" is the customer and "via" is
        // the shop, so swapping lat and lng would fail the prefix checks.
        assertEquals("uri.amap.com", route.getHost());
        assertTrue(route.getQueryParameter("to").startsWith(order.lng + "," + order.lat));
        assertTrue(route.getQueryParameter("via").startsWith(shop.lng + "," + shop.lat));

        tapRow(pendingList(), indexOf(pendingList(), "1014"));
        OrderDetailsActivity detail = next(main);
        quiet();
        detail.findViewById(R.id.map_btn).performClick();
        // The detail page's map button must produce exactly the same route Uri as the row's map
        // link.
        assertEquals(route, routeOf(next(detail)));
    }

    private static Uri routeOf(MapRoadActivity map) {
        Intent view = shadowOf(map).getNextStartedActivity();
        // The map screen only passes on a view intent and finishes itself straight away.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(map.isFinishing());
        return view.getData();
    }

    @Test
    public void deliveringFromTheSecondPageKeepsEachOrderOnce() {
        synchronized (server.state) {
            // Eleven more pending orders for rider 1 push the list past one page: 10 rows at
            // first, and 13 after one load-more.
            for (int i = 0; i < 11; i++) {
                State.Order order = server.api.addOrder(new com.google.gson.JsonObject());
                order.staff_id = "1";
                order.setStatus("3");
            }
        }
        tab(main, OrderFragment.class, R.id.order_wait_deal);
        PullToRefreshListView list = pendingList();
        waitFor(rowCount(list, 10));
        pull(list, false);
        waitFor(rowCount(list, 13));
        row(list, indexOf(list, "1014")).findViewById(R.id.tv_order_status).performClick();
        waitForTip();
        assertEquals("配送完成", tip());
        quiet();
        List<String> ids = ids(list);
        assertFalse(ids.contains("1014"));
        // After 1014 is delivered and the list reloads, no order may appear twice. The size of the
        // id list is compared with the size of its set.
        assertEquals(ids.size(), new java.util.HashSet<>(ids).size());
    }
}
