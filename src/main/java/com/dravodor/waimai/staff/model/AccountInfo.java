/*
 * Stores the logged-in account under one Hawk key and reports whether a user is logged in. Callers
 * get the shared instance, created lazily by getInstance, and then save, load or delete the stored
 * User.
 */
package com.dravodor.waimai.staff.model;

import com.orhanobut.hawk.Hawk;

public class AccountInfo {
    private static final String KEY_MINE = "account_msg";
    private static AccountInfo instance = null;

    public static AccountInfo getInstance() {
        if (instance == null) {
            instance = new AccountInfo();
        }
        return instance;
    }

    /**
     * 保存账户信息
     */
    public void saveAccount(User data) {
        Hawk.put(KEY_MINE, data);
    }

    /**
     * 读取账号信息
     */

    public User loadAccount() {
        return Hawk.get(KEY_MINE);
    }

    /**
     * 清除用户信息
     */
    public void clearAccount() {
        android.util.Log.e("++++clear++++", "+++++++");
        Hawk.delete(KEY_MINE);
    }

    /**
     * 用户是否登陆
     */
    public boolean isLogin() {
        User user = loadAccount();
        // Login needs two things: a stored User record and a non-null static User.token. The
        // loaded object's own values are not consulted beyond the null check.
        return user != null && User.token != null;
    }
}
