/*
 * okhttpfinal's HttpCycleContext, plus a getter for an Android Context.
 */
package com.dravodor.waimai.staff.untils;

import android.content.Context;

import cn.finalteam.okhttpfinal.HttpCycleContext;

public interface MyHttpCycleContext extends HttpCycleContext {
    Context getContext();
}
