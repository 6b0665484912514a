/*
 * Robolectric tests of the money screens. Each test seeds credits on the stub server under its
 * lock, opens the money centre from the home screen, and waits for the balance text before making
 * assertions. The first test checks the balance, the newest-first log and its paging. The second
 * sets a bank account through BankSetActivity and hands its result back by hand, then checks the
 * withdrawal limit, the lowered balance and the history entry. The local `row` builds a row view
 * for a plain ListView.
 */
package com.dravodor.waimai.staff;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dravodor.waimai.staff.activity.BankSetActivity;
import com.dravodor.waimai.staff.activity.CashWithdraDetailsActivity;
import com.dravodor.waimai.staff.activity.CashWithdrawActivity;
import com.dravodor.waimai.staff.activity.MoneyCenterActivity;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;

import java.io.IOException;
import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Money centre, withdrawals and their history. */
public class MoneyTest extends AppTest {

    @Test
    public void moneyCentreShowsBalanceAndPagesTheLog() throws IOException {
        synchronized (server.state) {
            // Six credits of 1 each make a balance of 6.00, and "奖励6" is the newest entry, at row
            // 0.
            for (int i = 1; i <= 6; i++) {
                server.state.credit(server.state.staffById("1"), BigDecimal.ONE, "奖励" + i, "admin", "");
            }
        }
        MoneyCenterActivity money = fromHome(login(), R.id.rl_money_center);
        waitFor(() -> "6.00".equals(text(money, R.id.tv_staff_money)));
        ListView log = (ListView) money.findViewById(R.id.lv_money_center);
        assertEquals(10, log.getAdapter().getCount());
        assertEquals("奖励6", text(row(log, 0), R.id.tv_log_intro));
        assertEquals("+1.00", text(row(log, 0), R.id.tv_log_money));

        PullToRefreshScrollView scroll = (PullToRefreshScrollView) money.findViewById(R.id.scrollView);
        // A load-more made while offline comes first. The real one after it must bring the log
        // from 10 to 11 rows, the last being a delivery-fee entry, and a refresh must go back to
        // 10.
        offline(() -> pull(scroll, false));
        pull(scroll, false);
        waitFor(() -> log.getAdapter().getCount() == 11);
        assertEquals("订单1016配送费", text(row(log, 10), R.id.tv_log_intro));
        pull(scroll, true);
        waitFor(() -> log.getAdapter().getCount() == 10);
    }

    @Test
    public void withdrawToTheBankAccountLowersTheBalanceAndShowsInTheHistory() {
        synchronized (server.state) {
            server.state.credit(server.state.staffById("1"), new BigDecimal("20.00"), "奖励", "admin", "");
        }
        MoneyCenterActivity money = fromHome(login(), R.id.rl_money_center);
        waitFor(() -> "20.00".equals(text(money, R.id.tv_staff_money)));
        money.findViewById(R.id.bt_cash_withdraw).performClick();
        CashWithdrawActivity withdraw = next(money);
        assertEquals("可提现余额: ￥20.00", text(withdraw, R.id.tv_balance));

        withdraw.findViewById(R.id.tv_account).performClick();
        BankSetActivity bank = next(withdraw);
        type(bank, R.id.dropview_edit, "招商银行");
        type(bank, R.id.et_account_name, "张师傅");
        type(bank, R.id.et_account_number, "6225880011112222");
        bank.findViewById(R.id.button).performClick();
        waitFor(bank::isFinishing);
        // The bank screen's result code and intent are passed to the withdraw screen by hand,
        // which then shows bank, name and number joined by spaces.
        shadowOf(withdraw).receiveResult(bank.getIntent(), shadowOf(bank).getResultCode(), shadowOf(bank).getResultIntent());
        assertEquals("招商银行 张师傅 6225880011112222", text(withdraw, R.id.tv_account));

        // 25 is over the 20.00 balance and is refused with a tip. 15 is accepted and leaves 5.00.
        type(withdraw, R.id.et_money, "25");
        withdraw.findViewById(R.id.bt_withdraw).performClick();
        waitForTip();
        assertEquals("提现金额不能大于账户余额", tip());
        type(withdraw, R.id.et_money, "15");
        withdraw.findViewById(R.id.bt_withdraw).performClick();
        waitFor(() -> "可提现余额: ￥5.00".equals(text(withdraw, R.id.tv_balance)));
        assertEquals("提现申请已提交", tip());

        withdraw.findViewById(R.id.tv_withdraw_details).performClick();
        CashWithdraDetailsActivity details = next(withdraw);
        ListView history = (ListView) details.findViewById(R.id.lv_money_center);
        waitFor(() -> history.getAdapter().getCount() == 1);
        assertEquals("5.00", text(details, R.id.tv_staff_money));
        assertEquals("￥15.00", text(row(history, 0), R.id.tv_log_money));
        // The history row shows the account line, a newline, then the under-review status.
        assertEquals("招商银行 张师傅 6225880011112222\n审核中", text(row(history, 0), R.id.tv_log_intro));
    }

    private static View row(ListView list, int position) {
        // Passing a null convertView builds a fresh row from the adapter's current data, whatever
        // the list has on screen.
        return list.getAdapter().getView(position, null, list);
    }
}
