package com.dravodor.waimai.staff;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    @Test
    public void loginOpensMain() {
        MainActivity main = login();
        System.out.println(screen(main.getWindow().getDecorView()));
        assertTrue(main.getSharedPreferences("UserInfo", 0).getString("token", "").length() > 0);
    }
}
