/*
 * Robolectric tests of the account flows, driven through the real screens against the StubServer
 * that AppTest resets before each test. They check four things. Start-up routes by the stored
 * token. Login rejects bad input locally and a wrong password through the server. Registration
 * needs the SMS code the server recorded, and the code button's countdown blocks a second request.
 * A reset password replaces the old one for login.
 */
package com.dravodor.waimai.staff;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.dravodor.waimai.staff.activity.ForgetActivity;
import com.dravodor.waimai.staff.activity.LoginActivity;
import com.dravodor.waimai.staff.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and route, login, register with an SMS code, reset the password with an SMS code. */
public class AccountTest extends AppTest {

    @Test
    public void startRoutesByStoredToken() {
        Activity first = startApp();
        assertTrue(first instanceof LoginActivity);
        // commit writes at once, so the second startApp already sees the token.
        first.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        assertTrue(startApp() instanceof MainActivity);
    }

    @Test
    public void loginChecksInputThenLogsIn() {
        LoginActivity login = (LoginActivity) startApp();
        // Each case is {mobile, password, expected toast}: an empty mobile, ten digits, and a
        // password of one space that must be reported as empty.
        String[][] cases = {{"", "123456", "手机号为空!"}, {"1380000000", "123456", "手机号长度为11位!"},
                {"13800000001", " ", "密码为空"}};
        for (String[] c : cases) {
            type(login, R.id.phoneedt, c[0]);
            type(login, R.id.passwordEdt, c[1]);
            login.findViewById(R.id.button).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // quiet gives any request time to start; a null latest dialog shows that neither a HUD nor
        // a tip appeared for the rejected input.
        quiet();
        assertNull("nothing is sent", ShadowDialog.getLatestDialog());

        // The mobile from the last case is still typed, so this sends the seeded rider with a
        // wrong password; the server's tip must show and no screen may open.
        type(login, R.id.passwordEdt, "654321");
        login.findViewById(R.id.button).performClick();
        waitForTip();
        assertEquals("手机号或密码错误", tip());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The seeded password logs in, and the staff id and name from the reply must be saved to
        // UserInfo.
        type(login, R.id.passwordEdt, "123456");
        login.findViewById(R.id.button).performClick();
        assertTrue(next(login) instanceof MainActivity);
        assertEquals("1", login.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("staff_id", ""));
        assertEquals("张师傅", login.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("name", ""));
    }

    @Test
    public void registerWithSmsCodeMakesAnAccountThatLogsIn() {
        LoginActivity login = (LoginActivity) startApp();
        login.findViewById(R.id.register).performClick();
        RegisterActivity register = next(login);
        TextView codeButton = (TextView) register.findViewById(R.id.tv_register_code);
        type(register, R.id.register_phone, "1390000000");
        codeButton.performClick();
        assertEquals("手机号长度为11位!", ShadowToast.getTextOfLatestToast());
        assertTrue(codeButton.isEnabled());

        type(register, R.id.register_phone, "13800000001");
        codeButton.performClick();
        // smsCode returns only once the server holds a code for this mobile, so by then the
        // countdown has begun.
        String code = smsCode("13800000001");
        assertFalse("the countdown blocks a second SMS", codeButton.isEnabled());
        assertTrue(codeButton.getText().toString().endsWith("秒"));
        type(register, R.id.register_name, "李四");
        type(register, R.id.et_identifying_code, code);
        type(register, R.id.et_user_password, "abc123");
        // 13800000001 already has an account, so the server refuses it, and the HUD must be gone
        // afterwards.
        register.findViewById(R.id.button).performClick();
        waitForTip();
        assertEquals("该手机号已注册", tip());
        assertFalse("the screen is usable again", hudShown());

        // Advancing the main looper by 30 seconds must run the countdown out, so the button is
        // enabled again for a new mobile.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        assertTrue(codeButton.isEnabled());
        type(register, R.id.register_phone, "13900000002");
        codeButton.performClick();
        type(register, R.id.et_identifying_code, smsCode("13900000002"));
        // Name and password are still typed from before, so only the mobile and code change; a
        // fresh mobile registers and opens a LoginActivity.
        register.findViewById(R.id.button).performClick();
        LoginActivity again = next(register);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

        type(again, R.id.phoneedt, "13900000002");
        type(again, R.id.passwordEdt, "abc123");
        again.findViewById(R.id.button).performClick();
        assertTrue(next(again) instanceof MainActivity);
    }

    @Test
    public void resetPasswordWithSmsCode() {
        LoginActivity login = (LoginActivity) startApp();
        login.findViewById(R.id.forget).performClick();
        ForgetActivity forget = next(login);
        // Resets the seeded rider's password to 654321 with the code sent to that mobile; then the
        // old password must fail and the new one succeed.
        type(forget, R.id.et_forget_user_phone, "13800000001");
        forget.findViewById(R.id.et_forget_obtain_code).performClick();
        type(forget, R.id.et_forget_identity, smsCode("13800000001"));
        type(forget, R.id.et_new_phone, "654321");
        type(forget, R.id.et_again_phone, "654321");
        forget.findViewById(R.id.bt_end).performClick();
        LoginActivity again = next(forget);
        assertEquals("找回密码成功", ShadowToast.getTextOfLatestToast());

        type(again, R.id.phoneedt, "13800000001");
        type(again, R.id.passwordEdt, "123456");
        again.findViewById(R.id.button).performClick();
        waitForTip();
        assertEquals("手机号或密码错误", tip());
        type(again, R.id.passwordEdt, "654321");
        again.findViewById(R.id.button).performClick();
        assertTrue(next(again) instanceof MainActivity);
    }

    /** The SMS code the server sent to that mobile, once the app has its reply. */
    private static String smsCode(final String mobile) {
        // The map is read under the server state's lock; quiet then lets the app's own reply
        // arrive before the code is returned.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (server.state) {
                    return server.state.sms.containsKey(mobile);
                }
            }
        });
        quiet();
        return server.state.sms.get(mobile);
    }
}
