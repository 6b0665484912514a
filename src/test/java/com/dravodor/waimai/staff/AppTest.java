package com.dravodor.waimai.staff;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dravodor.waimai.staff.activity.LoginActivity;
import com.dravodor.waimai.staff.activity.SplashActivity;
import com.dravodor.waimai.staff.fragment.HomeFragment;
import com.dravodor.waimai.staff.widget.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.finalteam.okhttpfinal.HttpTaskHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Api;
import stubserver.State;
import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server, which the JVM's proxy settings point every
 * request at. Each test starts from the server's data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(0, new File("stubs/server/data.json"));
            server.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        } else {
            server.reset();
        }
    }

    /**
     * Lets the replies still under way arrive in this test, not in the next one. The HUD is kept in a
     * static: close it while its screen still runs.
     */
    @After
    public void closeHud() throws Exception {
        Field field = HttpTaskHandler.class.getDeclaredField("tasks");
        field.setAccessible(true);
        final Map<?, ?> tasks = (Map<?, ?>) field.get(HttpTaskHandler.getInstance());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (HttpTaskHandler.getInstance()) {
                    return tasks.isEmpty();
                }
            }
        });
        ProgressHUD.dismiss();
    }

    /** Starts the app at its launcher and returns the screen it opens. */
    protected static Activity startApp() {
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** Logs in as the seeded rider from the start and returns the main screen, its first replies in. */
    protected static MainActivity login() {
        LoginActivity login = (LoginActivity) startApp();
        type(login, R.id.phoneedt, "13800000001");
        type(login, R.id.passwordEdt, "123456");
        login.findViewById(R.id.button).performClick();
        MainActivity main = (MainActivity) next(login);
        quiet();
        return main;
    }

    /** The activity that {@code from} started, created and shown, once it has been started. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(final Activity from) {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        try {
            Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread until the condition holds, letting server replies arrive. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread until no reply has come for a while. */
    protected static void quiet() {
        for (int calm = 0; calm < 20; ) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            calm = shadowOf(Looper.getMainLooper()).isIdle() ? calm + 1 : 0;
        }
    }

    /** Taps that view of the home page and returns the screen it opens. */
    protected static <T extends Activity> T fromHome(MainActivity main, int id) {
        fragment(main, HomeFragment.class).getView().findViewById(id).performClick();
        return next(main);
    }

    /** Taps that sub-tab button of the order or errand centre and lets its page load. */
    protected static void tab(MainActivity main, Class<? extends Fragment> centre, int button) {
        fragment(main, centre).getView().findViewById(button).performClick();
        quiet();
    }

    /** The page fragment of that type that the activity shows. */
    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The user pulls the view down (to reload) or up (for the next page), where its mode lets them. */
    protected static void pull(PullToRefreshBase<?> view, boolean down) {
        PullToRefreshBase.Mode mode = view.getMode();
        assertTrue(mode + "", down ? mode.showHeaderLoadingLayout() : mode.showFooterLoadingLayout());
        try {
            Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            PullToRefreshBase.OnRefreshListener2<View> listener = (PullToRefreshBase.OnRefreshListener2<View>) field.get(view);
            if (down) {
                listener.onPullDownToRefresh((PullToRefreshBase<View>) view);
            } else {
                listener.onPullUpToRefresh((PullToRefreshBase<View>) view);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Row {@code position} of the list, as the list draws it. */
    protected static View row(PullToRefreshListView list, int position) {
        ListView listView = list.getRefreshableView();
        return listView.getAdapter().getView(position, null, listView);
    }

    /** The user taps row {@code position} of the list. */
    protected static void tapRow(PullToRefreshListView list, int position) {
        ListView listView = list.getRefreshableView();
        listView.performItemClick(row(list, position), position, listView.getAdapter().getItemId(position));
    }

    protected static int rows(PullToRefreshListView list) {
        return list.getRefreshableView().getAdapter().getCount();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Runs {@code requests} while the server is out of reach, as on a lost network, until the
     * failure tip shows; then the server is back with its data as it was.
     */
    protected static void offline(Runnable requests) throws IOException {
        int port = server.getPort();
        State state = server.state;
        server.stop();
        requests.run();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && "网络可能异常,请检查网络".equals(tip());
            }
        });
        server = new StubServer(port, new File("stubs/server/data.json"));
        server.state = state;
        server.api = new Api(state);
        server.start();
    }

    /** Waits for a TipDialog to show. */
    protected static void waitForTip() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tip_message) != null;
            }
        });
    }

    /** Whether a ProgressHUD is on screen. */
    protected static boolean hudShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.hud_message) != null) {
                return true;
            }
        }
        return false;
    }

    /** The message of the TipDialog shown last. */
    protected static String tip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return text(dialog.getWindow().getDecorView(), R.id.tip_message);
    }

    /** All texts shown under root, one per line. */
    protected static String screen(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
