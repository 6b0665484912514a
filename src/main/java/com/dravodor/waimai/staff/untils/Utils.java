/*
 * Static helpers shared by the screens: form checks for mobile and ID-card numbers, a tip dialog
 * guarded against finishing activities, background image loading, the great-circle distance
 * between two coordinates, formatting of second-based timestamps, and screen width.
 */
package com.dravodor.waimai.staff.untils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dravodor.waimai.staff.Dialog.TipDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * These are the weights for the first 17 digits; isIDCard takes the weighted sum modulo 11 as
     * an index into ID_CHECKS, and that character must match the 18th, with x accepted for X.
     */
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECKS = "10X98765432";

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** 11位手机号, 以1开头. */
    public static boolean isMobileNumber(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** 15位或18位身份证号, 18位的校验位须正确. */
    public static boolean isIDCard(String s) {
        if (s == null) {
            return false;
        }
        // Fifteen digits pass on form alone; only the 18-character form has a check character to
        // verify.
        if (s.matches("\\d{15}")) {
            return true;
        }
        if (!s.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(s.charAt(17)) == ID_CHECKS.charAt(sum % 11);
    }

    public static void tipDialog(Context context, String msg) {
        // Nothing is shown for a null context or for an activity already finishing.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        new TipDialog(context).setMessage(msg).setPositiveButton("确定", null).show();
    }

    /** 后台下载图片, 在主线程显示. */
    public static void displayImage(final String url, final ImageView view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL is opened on a new thread; a null bitmap or any exception is only
                // logged, and the view stays as it was.
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    android.util.Log.e("displayImage", url + ": " + e);
                }
            }
        }).start();
    }

    /** 两点间距离, 单位米, 取整. */
    public static String getShortDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = Math.sin((radLat1 - radLat2) / 2);
        double b = Math.sin(Math.toRadians(lng1 - lng2) / 2);
        // Haversine form: s is the central angle in radians, scaled by 6378137 to give metres and
        // rounded to a whole number.
        double s = 2 * Math.asin(Math.sqrt(a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b));
        return String.valueOf(Math.round(s * 6378137));
    }

    /** time 为秒数, 无效时返回 "". */
    public static String convertDate(String time, String pattern) {
        // Returns "" for empty input, "0", or anything with a non-digit; otherwise the seconds
        // become milliseconds for Date, so "60" formats as one minute past the epoch in the
        // default time zone.
        if (isEmpty(time) || "0".equals(time) || !time.matches("\\d+")) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time) * 1000));
    }

    public static int getScreenW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
