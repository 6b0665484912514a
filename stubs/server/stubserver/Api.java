// Stand-in for the platform's server (not available): the API handlers, one method per API name.
// A handler returns the reply's `data` object or throws Fail with the message shown to the rider.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.State.Msg;
import stubserver.State.Order;
import stubserver.State.OrderLog;
import stubserver.State.Paotui;
import stubserver.State.Product;
import stubserver.State.Staff;
import stubserver.State.Tixian;
import stubserver.State.Urge;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static stubserver.State.GSON;
import static stubserver.State.fmt;
import static stubserver.State.is;
import static stubserver.State.nextId;
import static stubserver.State.now;
import static stubserver.State.num;

public class Api {

    /** An application error: sent as {"error":"1","message":...}. */
    public static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public Fail(String message) { super(message); }
    }

    /** A file part of a multipart request. */
    public static class Upload {
        public final String filename;
        public final byte[] bytes;
        public Upload(String filename, byte[] bytes) { this.filename = filename; this.bytes = bytes; }
    }

    static final int PAGE_SIZE = 10;

    public final State st;
    private final Random random = new Random();

    public Api(State st) { this.st = st; }

    /** Runs one API and returns its `data`. form holds the form fields (API, TOKEN, CITY_ID, data, ...). */
    public JsonObject call(String api, Map<String, String> form, Map<String, Upload> files) {
        JsonObject d = parseData(form.get("data"));
        String token = form.get("TOKEN");
        switch (api == null ? "" : api) {
            case "staff/login": return login(d, form);
            case "magic/sendsms": return sendsms(d);
            case "staff/signup": return signup(d, form);
            case "staff/forgot": return forgot(d);
            case "staff/info": return info(me(token), token);
            case "staff/verify": return verify(me(token), d, files.get("id_photo"));
            case "data/bank": return bank();
            case "staff/account": return account(me(token), d);
            case "staff/set_status": return setStatus(me(token), d);
            case "staff/location": return location(me(token), d);
            case "staff/mobile": return mobile(me(token), d);
            case "app/checkupgrade": return checkUpgrade();
            case "staff/order": return orders(me(token), d);
            case "staff/order/detail": return orderDetail(me(token), d);
            case "staff/order/qiang": return qiang(me(token), d);
            case "staff/order/pei": return pei(me(token), d);
            case "staff/order/delivered": return delivered(me(token), d);
            case "staff/order/tixing": return tixing(me(token), d);
            case "staff/paotui/index": return paotuiIndex(me(token), d);
            case "staff/paotui/detail": return paotuiDetail(me(token), d);
            case "staff/paotui/set": return paotuiSet(me(token), d);
            case "staff/paotui/setprice": return paotuiSetPrice(me(token), d);
            case "staff/money/log": return moneyLog(me(token), d);
            case "staff/money/txlog": return txLog(me(token), d);
            case "staff/money/tixian": return tixian(me(token), d);
            case "staff/msg": return msgs(me(token), d);
            case "staff/msg/read": return msgRead(me(token), d);
            case "staff/tongji/order": return tongji(me(token), false);
            case "staff/tongji/money": return tongji(me(token), true);
            case "admin/order/add": return row(addOrder(d));
            case "admin/paotui/add": return GSON.toJsonTree(addPaotui(d)).getAsJsonObject();
            case "admin/order/cui": return cui(d);
            default: throw new Fail("未知接口: " + api);
        }
    }

    // ---- account ----

    JsonObject login(JsonObject d, Map<String, String> form) {
        Staff s = st.staffByMobile(str(d, "mobile"));
        if (s == null || !s.passwd.equals(str(d, "passwd"))) throw new Fail("手机号或密码错误");
        String token = null;
        for (Map.Entry<String, String> e : st.tokens.entrySet()) if (e.getValue().equals(s.staff_id)) token = e.getKey();
        if (token == null) st.tokens.put(token = UUID.randomUUID().toString().replace("-", ""), s.staff_id);
        s.lastlogin = String.valueOf(now());
        s.loginip = form.getOrDefault("REMOTE_ADDR", "");
        JsonObject o = obj("token", token, "staff_id", s.staff_id, "name", s.name, "face", s.face, "mobile", s.mobile,
                "money", s.money, "city_id", s.city_id, "city_name", s.city_name);
        return bankFields(o, s);
    }

    JsonObject sendsms(JsonObject d) {
        String mobile = str(d, "mobile");
        if (!mobile.matches("1\\d{10}")) throw new Fail("请输入正确的手机号码");
        String code = String.valueOf(1000 + random.nextInt(9000));
        st.sms.put(mobile, code);
        return obj("mobile", mobile, "code", code);
    }

    private void useCode(String mobile, String code) {
        if (code.isEmpty() || !code.equals(st.sms.get(mobile))) throw new Fail("短信验证码不正确");
        st.sms.remove(mobile);
    }

    JsonObject signup(JsonObject d, Map<String, String> form) {
        String name = str(d, "name"), mobile = str(d, "mobile"), passwd = str(d, "passwd");
        if (name.isEmpty() || passwd.isEmpty()) throw new Fail("请填写姓名和密码");
        if (!mobile.matches("1\\d{10}")) throw new Fail("请输入正确的手机号码");
        if (st.staffByMobile(mobile) != null) throw new Fail("该手机号已注册");
        useCode(mobile, str(d, "sms_code"));
        Staff s = new Staff();
        s.staff_id = nextId(st.staff, x -> x.staff_id, 0);
        s.name = name; s.mobile = mobile; s.passwd = passwd;
        String city = form.get("CITY_ID");
        s.city_id = city == null || city.isEmpty() ? "7" : city;
        s.dateline = String.valueOf(now());
        st.staff.add(s);
        return obj("staff_id", s.staff_id, "name", s.name, "mobile", s.mobile, "money", s.money);
    }

    JsonObject forgot(JsonObject d) {
        String mobile = str(d, "mobile"), passwd = str(d, "new_passwd");
        Staff s = st.staffByMobile(mobile);
        if (s == null) throw new Fail("该手机号未注册");
        if (passwd.isEmpty()) throw new Fail("请输入新密码");
        useCode(mobile, str(d, "sms_code"));
        s.passwd = passwd;
        return obj("mobile", mobile);
    }

    JsonObject info(Staff s, String token) {
        int unread = 0;
        for (Msg m : st.messages) if (m.staff_id.equals(s.staff_id) && "0".equals(m.is_read)) unread++;
        JsonObject o = obj("token", token, "staff_id", s.staff_id, "name", s.name, "face", s.face, "mobile", s.mobile,
                "money", s.money, "city_id", s.city_id, "city_name", s.city_name, "status", s.work_status,
                "lat", s.lat, "lng", s.lng, "msg_new_count", String.valueOf(unread),
                "order_jie_count", String.valueOf(st.orderList(s, "1").size()),
                "order_pei_count", String.valueOf(st.orderList(s, "2").size()),
                "order_end_count", String.valueOf(st.orderList(s, "3").size()),
                "verify_name", s.verify_name, "verify_status", s.verifyStatus(),
                "id_name", s.id_name, "id_number", s.id_number, "id_photo", s.id_photo);
        return bankFields(o, s);
    }

    JsonObject verify(Staff s, JsonObject d, Upload photo) {
        String name = str(d, "id_name"), number = str(d, "id_number");
        if ("1".equals(s.verify_name)) throw new Fail("您已通过身份认证");
        if ("0".equals(s.verify_name) && !s.id_number.isEmpty()) throw new Fail("认证资料正在审核中,请耐心等待");
        if (name.isEmpty() || number.isEmpty()) throw new Fail("请填写真实姓名和身份证号");
        if (photo == null || photo.bytes.length == 0) throw new Fail("请上传身份证照片");
        String ext = photo.filename.toLowerCase().endsWith(".png") ? "png" : "jpg";
        String path = "staff/idcard/" + s.staff_id + "_" + (st.uploads.size() + 1) + "." + ext;
        st.uploads.put(path, photo.bytes);
        s.id_name = name; s.id_number = number; s.id_photo = path; s.verify_name = "0";
        return obj("verify_name", s.verify_name, "verify_status", s.verifyStatus(), "id_photo", path);
    }

    JsonObject bank() {
        JsonObject o = new JsonObject();
        o.add("bank_list", GSON.toJsonTree(st.config.bank_list));
        return o;
    }

    JsonObject account(Staff s, JsonObject d) {
        String type = str(d, "account_type"), name = str(d, "account_name"), number = str(d, "account_number");
        if (type.isEmpty() || name.isEmpty() || number.isEmpty()) throw new Fail("请填写完整的银行卡信息");
        s.account_type = type; s.account_name = name; s.account_number = number;
        return bankFields(new JsonObject(), s);
    }

    JsonObject setStatus(Staff s, JsonObject d) {
        String status = str(d, "status");
        if (!is(status, "0", "1")) throw new Fail("状态参数错误");
        s.work_status = status;
        return obj("status", status);
    }

    JsonObject location(Staff s, JsonObject d) {
        String lat = str(d, "lat"), lng = str(d, "lng");
        if (num(lat) == null || num(lng) == null) throw new Fail("位置信息不正确");
        s.lat = lat; s.lng = lng; s.loc_time = String.valueOf(now());
        return obj("lat", lat, "lng", lng);
    }

    JsonObject mobile(Staff s, JsonObject d) {
        String mobile = str(d, "mobile");
        if (!mobile.matches("1\\d{10}")) throw new Fail("请输入正确的手机号码");
        Staff other = st.staffByMobile(mobile);
        if (other != null && other != s) throw new Fail("该手机号已被其他账号使用");
        useCode(mobile, str(d, "sms_code"));
        s.mobile = mobile;
        return obj("mobile", mobile);
    }

    JsonObject checkUpgrade() {
        return obj("staff_version", st.config.staff_version, "staff_download", st.config.staff_download,
                "staff_intro", st.config.staff_intro);
    }

    // ---- food orders ----

    JsonObject orders(Staff s, JsonObject d) {
        List<Order> list = st.orderList(s, str(d, "status"));
        if (list == null) throw new Fail("订单状态参数错误");
        JsonArray items = new JsonArray();
        for (Order o : page(list, d)) items.add(row(o));
        return items(items);
    }

    /** A list row: the flat order fields plus the nested shop. */
    JsonObject row(Order o) {
        o.order_status_label = State.orderLabel(o.order_status);
        JsonObject r = GSON.toJsonTree(o).getAsJsonObject();
        r.remove("products");
        r.remove("logs");
        State.Shop shop = st.shop(o.shop_id);
        r.add("shop", GSON.toJsonTree(shop != null ? shop : new State.Shop()));
        return r;
    }

    private Order order(Staff s, JsonObject d) {
        Order o = st.order(str(d, "order_id"));
        if (o == null) throw new Fail("订单不存在");
        if (!"0".equals(o.staff_id) && !o.staff_id.equals(s.staff_id)) throw new Fail("该订单已由其他配送员配送");
        return o;
    }

    JsonObject orderDetail(Staff s, JsonObject d) {
        Order o = order(s, d);
        JsonObject r = row(o);
        r.add("products", GSON.toJsonTree(o.products));
        r.add("logs", GSON.toJsonTree(o.logs));
        JsonObject out = new JsonObject();
        out.add("order", r);
        return out;
    }

    private void orderLog(Order o, Staff s, String text) {
        OrderLog l = new OrderLog();
        l.log_id = nextId(o.logs, x -> x.log_id, 0);
        l.order_id = o.order_id; l.from = "staff"; l.log = s.name + text; l.type = o.order_status;
        l.dateline = String.valueOf(now());
        o.logs.add(l);
    }

    JsonObject qiang(Staff s, JsonObject d) {
        Order o = order(s, d);
        if (!"0".equals(o.staff_id)) throw new Fail("订单已被抢");
        if (!o.grabbable()) throw new Fail("订单不可接");
        o.staff_id = s.staff_id;
        if ("0".equals(o.order_status)) o.setStatus("1");
        orderLog(o, s, "已接单");
        return row(o);
    }

    JsonObject pei(Staff s, JsonObject d) {
        Order o = order(s, d);
        if (!o.staff_id.equals(s.staff_id)) throw new Fail("这不是您的订单");
        if (!is(o.order_status, "1", "2")) throw new Fail("订单当前状态不能开始配送");
        o.setStatus("3");
        orderLog(o, s, "开始配送");
        return row(o);
    }

    JsonObject delivered(Staff s, JsonObject d) {
        Order o = order(s, d);
        if (!o.staff_id.equals(s.staff_id)) throw new Fail("这不是您的订单");
        if (!"3".equals(o.order_status)) throw new Fail("订单当前状态不能完成配送");
        o.setStatus("4");
        o.end_time = String.valueOf(now());
        orderLog(o, s, "已送达");
        BigDecimal fee = num(o.pei_amount);
        if (fee != null && fee.signum() > 0) st.credit(s, fee, "订单" + o.order_id + "配送费", "order", o.order_id);
        return row(o);
    }

    JsonObject tixing(Staff s, JsonObject d) {
        long since = State.toLong(str(d, "dateline"));
        int newOrders = 0, cui = 0;
        for (Order o : st.orders) if (o.grabbable() && State.toLong(o.dateline) > since) newOrders++;
        for (Urge u : st.urges) if (u.staff_id.equals(s.staff_id) && State.toLong(u.dateline) > since) cui++;
        return obj("dateline", String.valueOf(now()), "new_order", String.valueOf(newOrders), "cui_order", String.valueOf(cui));
    }

    // ---- errands ----

    JsonObject paotuiIndex(Staff s, JsonObject d) {
        List<Paotui> list = st.paotuiList(s, str(d, "status"));
        if (list == null) throw new Fail("订单状态参数错误");
        JsonArray items = new JsonArray();
        for (Paotui p : page(list, d)) items.add(prow(p));
        return items(items);
    }

    JsonObject prow(Paotui p) {
        p.order_status_label = State.paotuiLabel(p.order_status);
        return GSON.toJsonTree(p).getAsJsonObject();
    }

    private Paotui paotui(Staff s, JsonObject d) {
        Paotui p = st.paotui(str(d, "paotui_id"));
        if (p == null) throw new Fail("跑腿订单不存在");
        if (!"0".equals(p.staff_id) && !p.staff_id.equals(s.staff_id)) throw new Fail("该订单已由其他配送员配送");
        return p;
    }

    JsonObject paotuiDetail(Staff s, JsonObject d) { return prow(paotui(s, d)); }

    JsonObject paotuiSet(Staff s, JsonObject d) {
        Paotui p = paotui(s, d);
        String to = str(d, "status");
        boolean own = p.staff_id.equals(s.staff_id);
        if ("1".equals(to)) {
            if (!"0".equals(p.staff_id)) throw new Fail("订单已被抢");
            if (!"0".equals(p.order_status)) throw new Fail("订单不可接");
            p.staff_id = s.staff_id;
        } else if ("3".equals(to) || "4".equals(to)) {
            if (!own) throw new Fail("这不是您的订单");
            if ("3".equals(to) ? !is(p.order_status, "1", "2") : !"3".equals(p.order_status))
                throw new Fail("订单当前状态不能进行此操作");
        } else {
            throw new Fail("订单状态参数错误");
        }
        p.setStatus(to);
        if ("4".equals(to) && "song".equals(p.type)) finish(s, p);
        return prow(p);
    }

    private void finish(Staff s, Paotui p) {
        p.end_time = String.valueOf(now());
        BigDecimal fee = num(p.paotui_amount);
        if (fee != null && fee.signum() > 0) st.credit(s, fee, "跑腿订单" + p.paotui_id + "跑腿费", "paotui", p.paotui_id);
    }

    JsonObject paotuiSetPrice(Staff s, JsonObject d) {
        Paotui p = paotui(s, d);
        if (!p.staff_id.equals(s.staff_id)) throw new Fail("这不是您的订单");
        if (!"buy".equals(p.type) || !"4".equals(p.order_status)) throw new Fail("订单当前状态不能结算");
        BigDecimal amount = num(str(d, "jiesuan_amount"));
        if (amount == null || amount.signum() <= 0) throw new Fail("请输入结算金额");
        p.jiesuan_amount = fmt(amount);
        p.setStatus("5");
        finish(s, p);
        return prow(p);
    }

    // ---- money ----

    JsonObject moneyLog(Staff s, JsonObject d) {
        List<State.MoneyLog> list = new ArrayList<>();
        for (State.MoneyLog l : st.money_logs) if (l.staff_id.equals(s.staff_id)) list.add(l);
        list.sort(State.newest(l -> l.dateline, l -> l.log_id));
        JsonObject o = items(GSON.toJsonTree(page(list, d)).getAsJsonArray());
        o.addProperty("money", s.money);
        return o;
    }

    JsonObject txLog(Staff s, JsonObject d) {
        List<Tixian> list = new ArrayList<>();
        for (Tixian t : st.tixian) if (t.staff_id.equals(s.staff_id)) list.add(t);
        list.sort(State.newest(t -> t.dateline, t -> t.tixian_id));
        JsonObject o = items(GSON.toJsonTree(page(list, d)).getAsJsonArray());
        o.addProperty("money", s.money);
        return o;
    }

    JsonObject tixian(Staff s, JsonObject d) {
        BigDecimal amount = num(str(d, "money"));
        if (amount == null || amount.signum() <= 0) throw new Fail("请输入正确的提现金额");
        if (s.account_number.isEmpty()) throw new Fail("请先设置银行卡");
        if (amount.compareTo(num(s.money)) > 0) throw new Fail("提现金额不能大于账户余额");
        Tixian t = new Tixian();
        t.tixian_id = nextId(st.tixian, x -> x.tixian_id, 0);
        t.staff_id = s.staff_id;
        t.money = fmt(amount);
        t.account_info = s.account_type + " " + s.account_name + " " + s.account_number;
        t.intro = "提现申请";
        t.dateline = t.updatetime = String.valueOf(now());
        st.tixian.add(t);
        st.credit(s, amount.negate(), "提现", "tixian", t.tixian_id);
        return obj("money", s.money, "tixian_id", t.tixian_id);
    }

    // ---- messages ----

    JsonObject msgs(Staff s, JsonObject d) {
        String read = str(d, "is_read");
        List<Msg> list = new ArrayList<>();
        for (Msg m : st.messages)
            if (m.staff_id.equals(s.staff_id) && (!is(read, "0", "1") || read.equals(m.is_read))) list.add(m);
        list.sort(State.newest(m -> m.dateline, m -> m.msg_id));
        return items(GSON.toJsonTree(page(list, d)).getAsJsonArray());
    }

    JsonObject msgRead(Staff s, JsonObject d) {
        List<String> ids = new ArrayList<>();
        for (String id : str(d, "msg_ids").split(",")) if (!id.trim().isEmpty()) ids.add(id.trim());
        if (ids.isEmpty()) throw new Fail("请选择消息");
        int n = 0;
        for (Msg m : st.messages)
            if (m.staff_id.equals(s.staff_id) && ids.contains(m.msg_id)) { m.is_read = "1"; n++; }
        if (n == 0) throw new Fail("消息不存在");
        return obj("count", String.valueOf(n));
    }

    // ---- statistics ----

    JsonObject tongji(Staff s, boolean money) {
        List<Long> times = new ArrayList<>();          // one entry per finished job or credit
        List<BigDecimal> vals = new ArrayList<>();
        if (money) {
            for (State.MoneyLog l : st.money_logs) {
                BigDecimal v = num(l.money);
                if (l.staff_id.equals(s.staff_id) && v != null && v.signum() > 0) { times.add(State.toLong(l.dateline)); vals.add(v); }
            }
        } else {
            for (Order o : st.orders)
                if (o.staff_id.equals(s.staff_id) && "4".equals(o.order_status)) { times.add(State.toLong(o.end_time)); vals.add(BigDecimal.ONE); }
            for (Paotui p : st.paotui)
                if (p.staff_id.equals(s.staff_id) && ("song".equals(p.type) ? "4" : "5").equals(p.order_status)) {
                    times.add(State.toLong(p.end_time)); vals.add(BigDecimal.ONE);
                }
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -29);
        long[] dayStart = new long[31];
        for (int i = 0; i < 31; i++) { dayStart[i] = c.getTimeInMillis() / 1000; c.add(Calendar.DAY_OF_MONTH, 1); }
        BigDecimal[] day = new BigDecimal[30];
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < 30; i++) day[i] = BigDecimal.ZERO;
        for (int k = 0; k < times.size(); k++) {
            long t = times.get(k);
            total = total.add(vals.get(k));
            for (int i = 0; i < 30; i++) if (t >= dayStart[i] && t < dayStart[i + 1]) day[i] = day[i].add(vals.get(k));
        }
        BigDecimal week = BigDecimal.ZERO, month = BigDecimal.ZERO;
        JsonArray items = new JsonArray();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        String unit = money ? "money" : "count";
        for (int i = 0; i < 30; i++) {
            month = month.add(day[i]);
            if (i >= 23) week = week.add(day[i]);
            items.add(obj("date", f.format(new Date(dayStart[i] * 1000)), unit, show(day[i], money)));
        }
        JsonObject o = items(items);
        o.addProperty("today_" + unit, show(day[29], money));
        o.addProperty("week_" + unit, show(week, money));
        o.addProperty("month_" + unit, show(month, money));
        o.addProperty("total_" + unit, show(total, money));
        return o;
    }

    private static String show(BigDecimal v, boolean money) { return money ? fmt(v) : v.toBigInteger().toString(); }

    // ---- admin calls (not used by the app) ----

    /** Adds an unassigned order; fields from d, defaults filled in, dateline now. */
    public Order addOrder(JsonObject d) {
        Order o = GSON.fromJson(d, Order.class);
        if (st.shop(o.shop_id) == null) {
            if (!o.shop_id.isEmpty() || st.shops.isEmpty()) throw new Fail("商家不存在");
            o.shop_id = st.shops.get(0).shop_id;
        }
        o.order_id = nextId(st.orders, x -> x.order_id, 1000);
        o.staff_id = "0";
        o.dateline = String.valueOf(now());
        o.end_time = "";
        if (!d.has("order_status")) o.order_status = "2".equals(o.pei_type) ? "0" : "1";
        if (o.contact.isEmpty()) o.contact = "顾客";
        if (o.products.isEmpty()) {
            Product p = new Product();
            p.product_name = "招牌盖饭"; p.product_price = p.amount = num(o.product_price) != null && num(o.product_price).signum() > 0 ? o.product_price : "20.00";
            o.products.add(p);
        }
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (int i = 0; i < o.products.size(); i++) {
            Product p = o.products.get(i);
            p.order_id = o.order_id;
            if (p.product_id.isEmpty()) p.product_id = String.valueOf(i + 1);
            BigDecimal a = num(p.amount);
            sum = sum.add(a != null ? a : BigDecimal.ZERO);
            count += (int) Math.max(1, State.toLong(p.product_number));
        }
        if (!d.has("product_price")) o.product_price = fmt(sum);
        if (!d.has("product_number")) o.product_number = String.valueOf(count);
        if (!d.has("amount")) {
            BigDecimal a = BigDecimal.ZERO;
            for (String v : new String[]{o.product_price, o.package_price, o.freight}) if (num(v) != null) a = a.add(num(v));
            o.amount = fmt(a);
        }
        o.setStatus(o.order_status);
        st.orders.add(o);
        return o;
    }

    /** Adds an unassigned errand (type song or buy); fields from d, defaults filled in, dateline now. */
    public Paotui addPaotui(JsonObject d) {
        Paotui p = GSON.fromJson(d, Paotui.class);
        if (!is(p.type, "song", "buy")) throw new Fail("跑腿类型错误");
        p.paotui_id = nextId(st.paotui, x -> x.paotui_id, 2000);
        p.staff_id = "0";
        p.dateline = String.valueOf(now());
        if (!d.has("order_status")) p.order_status = "0";
        if (p.time.isEmpty()) p.time = String.valueOf(now() + 3600);
        if ("song".equals(p.type) && p.o_time.isEmpty()) p.o_time = String.valueOf(now() + 1200);
        p.end_time = "";
        p.setStatus(p.order_status);
        st.paotui.add(p);
        return p;
    }

    /** 催单: an urge on the rider's order, plus an unread message to that rider. */
    public JsonObject cui(JsonObject d) {
        Order o = st.order(str(d, "order_id"));
        if (o == null) throw new Fail("订单不存在");
        if ("0".equals(o.staff_id)) throw new Fail("订单还没有配送员接单");
        Urge u = new Urge();
        u.urge_id = nextId(st.urges, x -> x.urge_id, 0);
        u.order_id = o.order_id; u.staff_id = o.staff_id; u.dateline = String.valueOf(now());
        st.urges.add(u);
        Msg m = st.message(o.staff_id, "催单提醒", "顾客催单了: 订单" + o.order_id + " (" + o.addr + "), 请尽快送达", "2", o.order_id);
        return obj("urge_id", u.urge_id, "order_id", o.order_id, "msg_id", m.msg_id);
    }

    // ---- helpers ----

    private Staff me(String token) {
        Staff s = st.staffByToken(token);
        if (s == null) throw new Fail("请先登录");
        return s;
    }

    static JsonObject parseData(String text) {
        if (text == null || text.trim().isEmpty()) return new JsonObject();
        try {
            JsonElement e = new JsonParser().parse(text);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Fail("参数格式错误");
    }

    /** A trimmed string value of d, "" when absent. */
    static String str(JsonObject d, String key) {
        JsonElement e = d.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString().trim();
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return o;
    }

    static JsonObject items(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private static JsonObject bankFields(JsonObject o, Staff s) {
        o.addProperty("account_type", s.account_type);
        o.addProperty("account_name", s.account_name);
        o.addProperty("account_number", s.account_number);
        return o;
    }

    static <T> List<T> page(List<T> list, JsonObject d) {
        int page = (int) Math.max(1, State.toLong(str(d, "page")));
        int from = (page - 1) * PAGE_SIZE;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + PAGE_SIZE));
    }
}
