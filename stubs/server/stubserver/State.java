// Stand-in for the platform's server (not available): the in-memory state, loaded from data.json.
// Every field is a String so that it goes on the wire as a JSON string. Tests in the same JVM may
// read and change these objects directly (hold the lock: synchronized (server.state) {...}).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class State {

    public static class Staff {
        public String staff_id = "", mobile = "", passwd = "", name = "", face = "", money = "0.00";
        public String city_id = "7", city_name = "";
        public String account_type = "", account_name = "", account_number = "";
        public String id_name = "", id_number = "", id_photo = "";
        /** "0" not verified (never submitted or pending), "1" approved, "2" rejected. */
        public String verify_name = "0";
        /** "0" on duty, "1" off duty. */
        public String work_status = "1";
        public String lat = "0", lng = "0", loc_time = "", lastlogin = "", loginip = "", dateline = "";

        /** The text the app compares exactly. */
        public String verifyStatus() {
            if ("1".equals(verify_name)) return "认证通过";
            if ("2".equals(verify_name)) return "认证未通过";
            return id_number.isEmpty() && id_photo.isEmpty() ? "您还未提交身份认证资料" : "已提交认证资料等待管理员审核";
        }
    }

    public static class Shop {
        public String shop_id = "", title = "", logo = "", phone = "", addr = "", lat = "0", lng = "0";
    }

    public static class Product {
        public String product_id = "", order_id = "", pid = "", product_name = "", product_price = "0",
                product_number = "1", amount = "0", package_price = "0";
    }

    public static class OrderLog {
        public String log_id = "", order_id = "", from = "", log = "", type = "", dateline = "";
    }

    public static class Order {
        public String order_id = "", shop_id = "", uid = "0", city_id = "7", staff_id = "0";
        public String pei_type = "1", online_pay = "1", pay_status = "1", pay_code = "", pay_time = "";
        public String order_status = "1", order_status_label = "";
        public String contact = "", mobile = "", addr = "", house = "", lat = "0", lng = "0", note = "", pei_time = "";
        public String product_price = "0", product_number = "0", package_price = "0", freight = "0", pei_amount = "0";
        public String amount = "0", hongbao = "0", hongbao_id = "0", first_youhui = "0", order_youyi = "0";
        public String dateline = "", end_time = "";
        public List<Product> products = new ArrayList<>();
        public List<OrderLog> logs = new ArrayList<>();

        public void setStatus(String s) { order_status = s; order_status_label = orderLabel(s); }

        /** Unassigned and in a state the app offers 接单 for. */
        public boolean grabbable() {
            if (!"0".equals(staff_id)) return false;
            if ("1".equals(pei_type)) return is(order_status, "1", "2");
            return "2".equals(pei_type) && "0".equals(order_status)
                    && ("0".equals(online_pay) || ("1".equals(online_pay) && is(pay_status, "0", "1")));
        }
    }

    public static class Paotui {
        public String paotui_id = "", uid = "0", city_id = "7", type = "song", staff_id = "0";
        public String order_status = "0", order_status_label = "";
        public String o_contact = "", o_mobile = "", o_addr = "", o_house = "", o_lat = "0", o_lng = "0", o_time = "";
        public String contact = "", mobile = "", addr = "", house = "", lat = "0", lng = "0", time = "";
        public String intro = "", photo = "", voice = "", voice_time = "0";
        public String paotui_amount = "0", danbao_amount = "0", jiesuan_amount = "0";
        public String dateline = "", end_time = "";

        public void setStatus(String s) { order_status = s; order_status_label = paotuiLabel(s); }
    }

    public static class Msg {
        public String msg_id = "", staff_id = "", title = "", content = "", type = "1", is_read = "0", order_id = "", dateline = "";
    }

    public static class MoneyLog {
        public String log_id = "", staff_id = "", money = "", intro = "", type = "", ref_id = "", dateline = "";
    }

    public static class Tixian {
        public String tixian_id = "", staff_id = "", money = "", account_info = "", status = "0", reason = "",
                intro = "", dateline = "", updatetime = "";
    }

    public static class Urge {
        public String urge_id = "", order_id = "", staff_id = "", dateline = "";
    }

    public static class Config {
        public String staff_version = "2.0", staff_download = "", staff_intro = "";
        public List<String> bank_list = new ArrayList<>();
    }

    public List<Staff> staff = new ArrayList<>();
    /** token → staff_id; a token stays valid for good. */
    public Map<String, String> tokens = new LinkedHashMap<>();
    /** mobile → the last SMS code sent to it. */
    public Map<String, String> sms = new HashMap<>();
    public List<Shop> shops = new ArrayList<>();
    public List<Order> orders = new ArrayList<>();
    public List<Paotui> paotui = new ArrayList<>();
    public List<Msg> messages = new ArrayList<>();
    public List<MoneyLog> money_logs = new ArrayList<>();
    public List<Tixian> tixian = new ArrayList<>();
    public List<Urge> urges = new ArrayList<>();
    public Config config = new Config();
    /** Uploaded files, by path under /attachs/. */
    public transient Map<String, byte[]> uploads = new HashMap<>();

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Loads the data file. Times written as "-3600" / "+600" are seconds relative to now. */
    public static State load(File f) throws IOException {
        State s;
        try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
            s = GSON.fromJson(r, State.class);
        }
        if (s.uploads == null) s.uploads = new HashMap<>();
        for (Order o : s.orders) {
            o.dateline = rel(o.dateline); o.pay_time = rel(o.pay_time); o.end_time = rel(o.end_time);
            o.setStatus(o.order_status);
            for (Product p : o.products) p.order_id = o.order_id;
        }
        for (Paotui p : s.paotui) {
            p.dateline = rel(p.dateline); p.o_time = rel(p.o_time); p.time = rel(p.time); p.end_time = rel(p.end_time);
            p.setStatus(p.order_status);
        }
        for (Msg m : s.messages) m.dateline = rel(m.dateline);
        for (MoneyLog m : s.money_logs) m.dateline = rel(m.dateline);
        for (Tixian t : s.tixian) { t.dateline = rel(t.dateline); t.updatetime = rel(t.updatetime); }
        for (Urge u : s.urges) u.dateline = rel(u.dateline);
        return s;
    }

    static String rel(String v) {
        return v != null && v.matches("[-+]\\d+") ? String.valueOf(now() + Long.parseLong(v.replace("+", ""))) : v;
    }

    // ---- look-ups and helpers ----

    public Staff staffById(String id) {
        for (Staff s : staff) if (s.staff_id.equals(id)) return s;
        return null;
    }

    public Staff staffByMobile(String mobile) {
        for (Staff s : staff) if (s.mobile.equals(mobile)) return s;
        return null;
    }

    public Staff staffByToken(String token) {
        return token == null || token.isEmpty() ? null : staffById(tokens.get(token));
    }

    public Shop shop(String id) {
        for (Shop s : shops) if (s.shop_id.equals(id)) return s;
        return null;
    }

    public Order order(String id) {
        for (Order o : orders) if (o.order_id.equals(id)) return o;
        return null;
    }

    public Paotui paotui(String id) {
        for (Paotui p : paotui) if (p.paotui_id.equals(id)) return p;
        return null;
    }

    /** The food-order list of tab "1" / "2" / "3" for this rider, newest first; null for another status. */
    public List<Order> orderList(Staff me, String status) {
        if (!is(status, "1", "2", "3")) return null;
        List<Order> out = new ArrayList<>();
        for (Order o : orders) {
            boolean own = me.staff_id.equals(o.staff_id);
            if ("1".equals(status) ? o.grabbable()
                    : "2".equals(status) ? own && is(o.order_status, "1", "2", "3")
                    : own && is(o.order_status, "4", "-1")) out.add(o);
        }
        out.sort(newest(o -> o.dateline, o -> o.order_id));
        return out;
    }

    /** The errand list of tab "1" / "2" / "3" for this rider, newest first; null for another status. */
    public List<Paotui> paotuiList(Staff me, String status) {
        if (!is(status, "1", "2", "3")) return null;
        List<Paotui> out = new ArrayList<>();
        for (Paotui p : paotui) {
            boolean own = me.staff_id.equals(p.staff_id);
            boolean buy = "buy".equals(p.type);
            if ("1".equals(status) ? "0".equals(p.order_status) && "0".equals(p.staff_id)
                    : "2".equals(status) ? own && (is(p.order_status, "1", "2", "3") || buy && "4".equals(p.order_status))
                    : own && (!buy && "4".equals(p.order_status) || is(p.order_status, "5", "-1")))
                out.add(p);
        }
        out.sort(newest(p -> p.dateline, p -> p.paotui_id));
        return out;
    }

    /** Adds amount (may be negative) to the balance and writes a money-log row. */
    public MoneyLog credit(Staff s, BigDecimal amount, String intro, String type, String ref) {
        s.money = fmt(num(s.money).add(amount));
        MoneyLog l = new MoneyLog();
        l.log_id = nextId(money_logs, x -> x.log_id, 0);
        l.staff_id = s.staff_id;
        l.money = (amount.signum() >= 0 ? "+" : "") + fmt(amount);
        l.intro = intro; l.type = type; l.ref_id = ref; l.dateline = String.valueOf(now());
        money_logs.add(l);
        return l;
    }

    public Msg message(String staffId, String title, String content, String type, String orderId) {
        Msg m = new Msg();
        m.msg_id = nextId(messages, x -> x.msg_id, 0);
        m.staff_id = staffId; m.title = title; m.content = content; m.type = type; m.order_id = orderId;
        m.dateline = String.valueOf(now());
        messages.add(m);
        return m;
    }

    public static String orderLabel(String s) {
        switch (s) {
            case "0": return "待接单";
            case "1": return "商家已接单";
            case "2": return "备货中";
            case "3": return "配送中";
            case "4": return "已送达";
            case "-1": return "已取消";
            default: return "未知状态";
        }
    }

    public static String paotuiLabel(String s) {
        switch (s) {
            case "0": return "待接单";
            case "1": return "已接单";
            case "2": return "已确认";
            case "3": return "配送中";
            case "4": return "已送达";
            case "5": return "已完成";
            case "-1": return "已取消";
            default: return "未知状态";
        }
    }

    public static long now() { return System.currentTimeMillis() / 1000; }

    static boolean is(String v, String... any) { return Arrays.asList(any).contains(v); }

    /** The number in s, or null if it is not one. */
    static BigDecimal num(String s) {
        try { return new BigDecimal(s.trim()); } catch (RuntimeException e) { return null; }
    }

    static String fmt(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static long toLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return 0; }
    }

    /** One more than the largest numeric id in the list (at least base + 1). */
    static <T> String nextId(List<T> list, Function<T, String> id, long base) {
        long max = base;
        for (T t : list) max = Math.max(max, toLong(id.apply(t)));
        return String.valueOf(max + 1);
    }

    static <T> Comparator<T> newest(Function<T, String> time, Function<T, String> id) {
        Comparator<T> c = Comparator.comparingLong(t -> toLong(time.apply(t)));
        return c.thenComparingLong(t -> toLong(id.apply(t))).reversed();
    }
}
