package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its users do: MainActivity under Robolectric, its navigation graph, and SidusHelper
 * talking to the stand-in server that the test command starts. Each test is a new user (its own phone).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected final String phone = "6" + (10000000 + new Random().nextInt(89999999));

    // The stand-in server starts with the test command: wait until it listens
    @BeforeClass
    public static void serverUp() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 11527)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
    }

    @Before
    public void freshApp() {
        Manager.getManager().reset();
    }

    // Answers still on their way reach this test's screens, not the next test's Manager
    @After
    public void drainAnswers() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(50);
        }
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    protected void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    // A user who registered before: phone and name stored
    protected void storeUser(String name) {
        prefs().edit().putString("phone", phone).putString("nombre", name).putBoolean("aceptaTerminos", true).commit();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    // The activity made again, as when the phone is turned
    protected void recreate() {
        activity = controller.recreate().get();
        idle(100);
    }

    // Launches and waits until the splash has moved on
    protected int start() {
        launch();
        waitUntil(() -> screen() != R.id.splashScreenFragment);
        return screen();
    }

    protected NavController nav() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment);
    }

    protected int screen() {
        return nav().getCurrentDestination().getId();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T fragment() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle(100);
    }

    // The toolbar's navigation button (back arrow or menu)
    protected void clickToolbarButton() {
        Toolbar bar = Manager.getManager().toolbar.getToolbar();
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        idle(100);
    }

    // Lets the app's clock run for ms (in small steps, giving the network threads real time too)
    protected void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            pause(5);
        }
    }

    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out on screen " + activity.getResources().getResourceEntryName(screen()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(20);
        }
    }

    protected void waitForScreen(int id) {
        waitUntil(() -> screen() == id);
        assertEquals(id, screen());
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
