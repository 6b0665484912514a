/*
 * Tests the rider's profile screens end to end against the stub server held in `server.state`: the
 * person centre (profile, phone change, about page, logout), the identity check with its photo
 * upload, the bank account form and the settings switches. Each test logs in, opens a screen from
 * home, drives its views and then checks both the screen and the server's recorded state. Activity
 * results are handed back by hand with `receiveResult`. Shared values are read through `sms` and
 * `workStatus`, which hold the lock on `server.state`. The `Images` provider stands in for the
 * device's image store, and its static `path` decides the one picture the picker lists.
 */
package com.dravodor.waimai.staff;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.dravodor.waimai.staff.activity.BankSetActivity;
import com.dravodor.waimai.staff.activity.ChangePhoneActivity;
import com.dravodor.waimai.staff.activity.IdentityAuth;
import com.dravodor.waimai.staff.activity.LoginActivity;
import com.dravodor.waimai.staff.activity.PersonCenterActivity;
import com.dravodor.waimai.staff.activity.SetUpActivity;
import com.dravodor.waimai.staff.model.Global;
import com.dravodor.waimai.staff.notification.BrivevelService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Person centre, identity check, bank account and settings. */
public class ProfileTest extends AppTest {

    @Test
    public void personCentreShowsProfileChangesPhoneOpensAboutAndLogsOut() {
        PersonCenterActivity person = fromHome(login(), R.id.rl_person_center);
        ImageView face = (ImageView) person.findViewById(R.id.iv_staff_face);
        Drawable placeholder = face.getDrawable();
        // The status text alone is not enough: the face drawable must also differ from the
        // placeholder captured before the wait, which shows the staff photo has loaded.
        waitFor(() -> "未认证".equals(text(person, R.id.tv_id_status)) && face.getDrawable() != placeholder);
        assertEquals("张师傅", text(person, R.id.tv_staff_name));
        assertEquals("13800000001", text(person, R.id.tv_staff_mobile));
        assertEquals("未设置", text(person, R.id.tv_bank_status));

        person.findViewById(R.id.rl_change_phone).performClick();
        ChangePhoneActivity change = next(person);
        type(change, R.id.et_new_phone, "13900000009");
        change.findViewById(R.id.tv_get_code).performClick();
        waitFor(() -> sms("13900000009") != null);
        type(change, R.id.et_code, sms("13900000009"));
        change.findViewById(R.id.button).performClick();
        waitFor(change::isFinishing);
        // Robolectric does not deliver a finished activity's result on its own, so the result code
        // and intent of the change screen are fed into the person centre's result handling here.
        shadowOf(person).receiveResult(change.getIntent(), shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("13900000009", text(person, R.id.tv_staff_mobile));
        assertEquals("13900000009", text(person, R.id.tv_staff_phone));
        // The server's record must change as well, so a phone number updated only on screen would
        // fail.
        assertEquals("13900000009", server.state.staffById("1").mobile);

        person.findViewById(R.id.rl_about).performClick();
        assertEquals("版本 2.0", text(next(person), R.id.tv_version));

        person.findViewById(R.id.exit_button).performClick();
        assertTrue(next(person) instanceof LoginActivity);
        // The token is read with an empty default, so this passes whether logout removed the key
        // or blanked it.
        assertEquals("", person.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("token", ""));
        assertTrue(person.isFinishing());
    }

    @Test
    public void identityCheckUploadsPhotoNameAndNumberThenShowsPending() throws IOException {
        File photo = File.createTempFile("idcard", ".png");
        // `createTempFile` has already made an empty file at that path, so the copy needs
        // `REPLACE_EXISTING` or it would throw.
        Files.copy(new File("stubs/server/attachs/staff/face/1.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Registers `Images` under the media store's authority, so the app's image queries get the
        // one-row cursor built from `Images.path`.
        Robolectric.setupContentProvider(Images.class, "media");
        List<URI> fetched = new ArrayList<>();
        ProxySelector proxies = ProxySelector.getDefault();
        // Wraps the default selector to record each URI to the file host that a client asks it
        // about, then delegates to the old selector, so fetches are only observed and not changed.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost().equals("www.staff-files.example")) {
                    // `select` runs on network threads while the test thread reads the list in the
                    // wait below, so both sides lock `fetched`.
                    synchronized (fetched) {
                        fetched.add(uri);
                    }
                }
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                proxies.connectFailed(uri, sa, e);
            }
        });
        try {
            PersonCenterActivity person = fromHome(login(), R.id.rl_person_center);
            person.findViewById(R.id.rl_identity_auth).performClick();
            IdentityAuth identity = next(person);
            // Waits for the loading HUD to close before the test starts tapping on the screen.
            waitFor(() -> !hudShown());
            // A file that holds no picture shows none; then the photo is picked.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            // The empty temp file goes first and the real photo second, so a valid pick after a
            // failed one must still show its bitmap.
            for (String chosen : new String[]{File.createTempFile("broken", ".png").getPath(), photo.getPath()}) {
                // The provider reads this static on each query, so it has to be set before the tap
                // that opens the picker.
                Images.path = chosen;
                identity.findViewById(R.id.iv_add_id_card).performClick();
                Activity picker = next(identity);
                // The picker's list is the first child of its content view; clicking item 0 picks
                // the single row the provider returned.
                ListView images = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
                images.performItemClick(images.getAdapter().getView(0, null, images), 0, 0);
                shadowOf(identity).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                Drawable shown = ((ImageView) identity.findViewById(R.id.iv_add_id_card)).getDrawable();
                // Expects a bitmap only for the real photo: for the empty file the drawable is
                // still a `BitmapDrawable`, but its bitmap is null.
                assertEquals(chosen.equals(photo.getPath()), ((BitmapDrawable) shown).getBitmap() != null);
            }

            type(identity, R.id.et_truth_name, "张三");
            type(identity, R.id.et_id_card, "110105194912310021");
            // This number differs from the accepted one only in its last character, and the app
            // rejects it locally with a toast.
            identity.findViewById(R.id.comfirm_button).performClick();
            assertEquals("身份证不合法!", ShadowToast.getTextOfLatestToast());
            type(identity, R.id.et_id_card, "11010519491231002X");
            identity.findViewById(R.id.comfirm_button).performClick();
            waitFor(() -> "请等待审核".equals(ShadowToast.getTextOfLatestToast()));
            State.Staff me = server.state.staffById("1");
            assertEquals("张三 11010519491231002X", me.id_name + " " + me.id_number);
            // The server keys uploads by the stored `id_photo`, so this shows that the exact file
            // bytes were sent and linked to the staff record.
            assertArrayEquals(Files.readAllBytes(photo.toPath()), server.state.uploads.get(me.id_photo));

            person.findViewById(R.id.rl_identity_auth).performClick();
            IdentityAuth again = next(person);
            // A second visit must show the pending tip with the submitted name filled in and the
            // field locked.
            waitFor(() -> "等待管理员审核,请耐心等待...".equals(text(again, R.id.tv_tip)));
            assertEquals("张三", text(again, R.id.et_truth_name));
            assertFalse(again.findViewById(R.id.et_truth_name).isEnabled());
            // `fetched` collects URIs from the start of the test, so a fetch made before the photo
            // existed, or a repeated fetch, would make the list longer than the single URI
            // asserted below.
            waitFor(() -> {
                synchronized (fetched) {
                    return !fetched.isEmpty();
                }
            });
            assertEquals("the ID photo is fetched only once there is one",
                    Arrays.asList(URI.create("http://www.staff-files.example/attachs/" + me.id_photo)), fetched);
        } finally {
            // Restored in `finally` so a failing test still leaves the JVM-wide selector as it
            // found it for later tests.
            ProxySelector.setDefault(proxies);
        }
    }

    @Test
    public void bankAccountIsPickedFromTheListSavedAndShownInPersonCentre() {
        MainActivity main = login();
        PersonCenterActivity person = fromHome(main, R.id.rl_person_center);
        person.findViewById(R.id.rl_open_bank).performClick();
        BankSetActivity bank = next(person);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The arrow is clicked again on each poll until a popup is showing, so a click made before
        // the popup could open is retried.
        waitFor(() -> {
            bank.findViewById(R.id.dropview_arrow).performClick();
            return app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing();
        });
        ListView banks = (ListView) app.getLatestPopupWindow().getContentView();
        // The popup must list every bank in the server's config, one row each.
        assertEquals(server.state.config.bank_list.size(), banks.getAdapter().getCount());
        // Position 1 picks the second entry, and its name must then fill the drop-down's edit
        // field.
        banks.performItemClick(banks.getAdapter().getView(1, null, banks), 1, 1);
        assertEquals("中国建设银行", text(bank, R.id.dropview_edit));
        type(bank, R.id.et_account_name, "张师傅");
        type(bank, R.id.et_account_number, "6222020200112233445");
        bank.findViewById(R.id.button).performClick();
        waitFor(bank::isFinishing);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        State.Staff me = server.state.staffById("1");
        assertEquals("中国建设银行 张师傅 6222020200112233445", me.account_type + " " + me.account_name + " " + me.account_number);
        // Reopens the person centre from home, so the bank status it shows comes from a fresh load
        // after the save.
        assertEquals("已设置", text(fromHome(main, R.id.rl_person_center), R.id.tv_bank_status));
    }

    @Test
    public void settingsKeepTheSwitchesAndTellTheServerTheWorkState() {
        MainActivity main = login();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing the recorded services means the `getNextStartedService` check below only sees
        // services started by the switches.
        app.clearStartedServices();
        // Blanking the status first means the wait below can only pass once the settings page has
        // sent its own value.
        workStatus("");
        SetUpActivity setUp = fromHome(main, R.id.iv_set_up);
        waitFor(() -> "1".equals(workStatus(null)));
        setUp.findViewById(R.id.work_switch_button).performClick();
        setUp.findViewById(R.id.shock_switch_button).performClick();
        setUp.findViewById(R.id.remind_switch_button).performClick();
        assertEquals(BrivevelService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // After the work switch is toggled, the server must hear `"0"`.
        waitFor(() -> "0".equals(workStatus(null)));

        workStatus("");
        // Both the server value and `Global.isWork` are reset, so the restarted page's report and
        // its checked switches must come from what it kept itself.
        Global.isWork = false;
        SetUpActivity restarted = Robolectric.buildActivity(SetUpActivity.class).setup().get();
        waitFor(() -> !workStatus(null).isEmpty());
        // All three switches come back checked, and the page must report `"0"` to match its work
        // switch.
        assertEquals("the server hears the state the switch shows", "0", workStatus(null));
        for (int id : new int[]{R.id.work_switch_button, R.id.shock_switch_button, R.id.remind_switch_button}) {
            assertTrue(((ToggleButton) restarted.findViewById(id)).isChecked());
        }
        // Here the remind switch is the one that stops `BrivevelService`, matching the start seen
        // after the first round of clicks.
        restarted.findViewById(R.id.remind_switch_button).performClick();
        assertEquals(BrivevelService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // Logging out from settings must open login and clear the stored token, just as the person
        // centre's exit does.
        restarted.findViewById(R.id.exit_bt).performClick();
        assertTrue(next(restarted) instanceof LoginActivity);
        assertEquals("", restarted.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("token", ""));
    }

    /**
     * Returns the code the stub server recorded for that number, or null until one is sent; it
     * locks `server.state` because server threads write to it.
     */
    private static String sms(String mobile) {
        synchronized (server.state) {
            return server.state.sms.get(mobile);
        }
    }

    /** The rider's work status on the server, set first unless set is null. */
    private static String workStatus(String set) {
        // Reading and writing both happen under the state lock, so a status sent by the app is
        // never half-seen.
        synchronized (server.state) {
            State.Staff me = server.state.staffById("1");
            if (set != null) {
                me.work_status = set;
            }
            return me.work_status;
        }
    }

    /** The device's images: one file. */
    public static class Images extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets it before each
         * pick.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor uses the caller's projection as its columns, so it assumes exactly one
            // column is asked for: `addRow` throws when the row length and the column count
            // differ, and a null projection fails too.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: inserts return no URI, and deletes and updates report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
