/*
 * Robolectric tests of how the app starts. They cover the screen the splash opens for a new user,
 * a stored user, a user with a booked or running service and a search in progress. They also cover
 * the error screens for no answer and for a closed central, the permission dialog, a GPS fix
 * turned into a street, and values stored from the launching intent and the push token. Several
 * tests change SidusHelper's private static port by reflection. They use either a closed port, for
 * no answer, or a local socket that accepts but never replies, so that the splash's own requests
 * hang while the test feeds it answers. restorePort sets the usual port back and closes that
 * socket after each test.
 */
package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppConfigurationEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppTaxiEntity;
import es.telsato.ZGZsidustaxi4you.fragments.SplashScreenFragment;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import org.junit.After;
import org.junit.Test;
import com.redsys.tpvvinapplibrary.TPVVConfiguration;
import com.redsys.tpvvinapplibrary.TPVVConstants;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;

public class StartTest extends AppTest {

    /**
     * Local socket for the silent splash, created at most once per test and closed after it.
     */
    private ServerSocket silent;

    @After
    public void restorePort() throws Exception {
        // Runs even when a test fails, because the port is a static field that would otherwise
        // keep the changed value.
        setPort(11527);
        if (silent != null) silent.close();
    }

    @Test
    public void freshUserStartsOnRegisterWithTheCentralsConfiguration() {
        // A new user lands on register, with the central's data, colours, toolbar and card payment
        // method set from the server's configuration.
        assertEquals(R.id.registerFragment, start());
        Manager m = Manager.getManager();
        assertEquals("Central Zaragoza", m.central.name);
        assertEquals("976000100", m.central.contactPhone);
        assertEquals(5, m.central.restrictionList.size());
        assertEquals("taxi-api.example", SidusHelper.getServerUrl());
        assertEquals("#1E6FB8", m.colors.mainColor);
        assertEquals(0xFF1E6FB8, ((ColorDrawable) m.toolbar.getToolbar().getBackground()).getColor());
        assertEquals("Bienvenido", m.toolbar.getToolbar().getTitle().toString());
        assertEquals(TPVVConstants.PAYMENT_METHOD_T, TPVVConfiguration.paymentMethods);
    }

    @Test
    public void storedUserStartsOnTheHubOrOnTheProfileWithoutName() {
        storeUser("Ana");
        assertEquals(R.id.direccionesFragment, start());
        // Removing only the name sends the next start to the profile screen.
        prefs().edit().remove("nombre").commit();
        assertEquals(R.id.registroDireccionesFragment, restart());
    }

    @Test
    public void programmedServiceNearStartsOnCountdownAndServiceInProgressOnTracking() {
        storeUser("Ana");
        start();
        Calendar soon = Calendar.getInstance();
        // A booking 30 minutes ahead makes the restart open the countdown.
        soon.add(Calendar.MINUTE, 30);
        SidusAppTaxiEntity booked = ask(true, soon);
        assertEquals("Success", booked.errorMessage);
        // The booking is cancelled in finally so that a failed assertion does not leave it on the
        // shared server; the answer goes into an array because the lambda needs an effectively
        // final local.
        try {
            assertEquals(R.id.serviceCountdown, restart());
        } finally {
            String[] cancel = new String[1];
            SidusHelper.CancelBookForTaxi(app(), booked.resourceEntity.programmedExpedientId, 0, v -> cancel[0] = v);
            waitUntil(() -> cancel[0] != null);
        }
        // An immediate request leaves a running service, so the restart opens tracking.
        assertEquals("Success", ask(false, null).errorMessage);
        try {
            assertEquals(R.id.recorridoFragment, restart());
        } finally {
            // The ride is driven to its end, so the shared server gets its taxi back
            int[] state = new int[1];
            // The position is polled until the taxi state reaches 2 or more; state is reset to 0
            // before each poll, so waitUntil waits for a fresh answer.
            while (state[0] < 2) {
                state[0] = 0;
                SidusHelper.AppAskForTaxiPosition(app(), 0, 0, (type, taxi) -> state[0] = taxi.resourceEntity.state);
                waitUntil(() -> state[0] != 0);
            }
        }
    }

    @Test
    public void searchingServiceStartsOnServiceOptionsWithItsAddresses() throws Exception {
        storeUser("Ana");
        SidusAppConfigurationEntity config = configuration();
        // The splash runs against the silent port, so only the answers passed in here drive it.
        SplashScreenFragment splash = silentSplash();
        splash.refreshAppConfiguration(config);
        // A search lasts only 4 s on the server, so its answer (no taxi yet) is fed to the splash
        ExpedientEntity e = new ExpedientEntity();
        e.orgStreet = "C. Coso";
        e.orgStreetNumber = "15";
        e.orgLatitude = 41.6546;
        e.orgLongitude = -0.8822;
        e.dstStreet = "Av. Goya";
        e.dstStreetNumber = "20";
        e.dstLatitude = 41.6445;
        e.dstLongitude = -0.8925;
        SidusAppServicesEntity services = new SidusAppServicesEntity();
        services.expedientList = new ArrayList<>();
        services.expedientList.add(e);
        splash.refreshAppServices(services);
        // The normal port is back before the screen change, so requests made after this are
        // answered.
        setPort(11527);
        waitForScreen(R.id.opcionesServicioFragment);
        // Runs of spaces are collapsed before comparing, so spacing in the built address does not
        // matter.
        assertEquals("Calle Coso, 15", Manager.getManager().origenAddress.address.replaceAll(" +", " "));
        assertEquals("Avenida Goya, 20", Manager.getManager().destinationAddress.address.replaceAll(" +", " "));
    }

    @Test
    public void noAnswerShowsTheErrorScreenWhoseRetryStartsAgain() throws Exception {
        // Retry needs no call permission
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        setPort(closed.getLocalPort());
        assertEquals(R.id.errorFragment, start());
        assertEquals("No se ha podido conectar con la central", text(R.id.texto_error));
        assertEquals("Comprueba tu conexión a internet e inténtalo de nuevo.", text(R.id.texto_error_bottom));
        assertEquals("Reintentar", text(R.id.buttonText));
        // With the normal port back, retry runs the start again and reaches register.
        setPort(11527);
        click(R.id.boton);
        waitForScreen(R.id.registerFragment);
    }

    @Test
    public void inactiveCentralShowsAnErrorWhoseButtonCallsTheCentral() throws Exception {
        grantPermissions();
        // Both configurations are fetched from the server and then changed: one is closed with a
        // message, and the other has both service kinds off.
        SidusAppConfigurationEntity closedCentral = configuration();
        closedCentral.active = false;
        closedCentral.message = "Central cerrada por mantenimiento";
        SidusAppConfigurationEntity noServices = configuration();
        noServices.immediateActive = 0;
        noServices.programmedActive = 0;
        silentSplash().refreshAppConfiguration(closedCentral);
        waitForScreen(R.id.errorFragment);
        assertEquals("Central cerrada por mantenimiento", text(R.id.texto_error));
        assertEquals("Llamar a la central", text(R.id.buttonText));
        click(R.id.boton);
        // The button starts ACTION_CALL to the central's contact phone, with the permissions
        // granted above.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000100", call.getDataString());

        // No kind of service on: the same error without retry
        Manager.getManager().reset();
        silentSplash().refreshAppConfiguration(noServices);
        waitForScreen(R.id.errorFragment);
        idle(100);
        assertEquals("No se ha podido conectar con la central", text(R.id.texto_error));
        assertEquals("Llamar a la central", text(R.id.buttonText));
    }

    @Test
    public void gpsFixBecomesTheCurrentLocationWithItsStreet() {
        grantPermissions();
        start();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.65255);
        fix.setLongitude(-0.87865);
        fix.setAccuracy(5);
        // Both time stamps are set to the current time so that the fix is recent.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // The street is resolved asynchronously; only the start of the address is compared, and
        // the full text is shown on failure.
        waitUntil(() -> !Manager.getManager().gpsLocation.address.isEmpty());
        assertTrue(Manager.getManager().gpsLocation.address, Manager.getManager().gpsLocation.address.startsWith("Calle Coso, "));
        assertEquals("C. Coso", Manager.getManager().gpsLocation.shortAddress);
        assertEquals("Zaragoza", Manager.getManager().gpsLocation.city);
    }

    @Test
    public void withoutPermissionsTheDialogAsksForLocationAndCall() {
        // Without granted permissions, launch shows the explanation dialog, whose message joins
        // the three strings with blank lines.
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permisos necesarios", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permission_location) + "\n\n" + activity.getString(R.string.permission_call)
                + "\n\n" + activity.getString(R.string.permission_foot), shadowOf(dialog).getMessage().toString());
        // The positive button asks for fine location and call together, in that order.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.CALL_PHONE"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pushTokenAndHolaExtraAreStored() {
        // The hola extra of the launching intent is copied to the preferences, and the Firebase
        // token is stored under FirebaseToken.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("hola", "mundo");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
        assertEquals("mundo", prefs().getString("hola", null));
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, prefs().getString("FirebaseToken", null));
    }

    // Books (at the time given) or asks for a taxi at Coso, through the server
    private SidusAppTaxiEntity ask(boolean book, Calendar time) {
        // The request reads the Manager's origin, so its coordinates and short street are set
        // first; the other arguments are passed as they stand.
        Manager.getManager().origenAddress.latitude = 41.65255;
        Manager.getManager().origenAddress.longitude = -0.87865;
        Manager.getManager().origenAddress.shortAddress = "C. Coso";
        SidusAppTaxiEntity[] answer = new SidusAppTaxiEntity[1];
        // Both calls answer through the callback, whose value is kept in a one-element array and
        // awaited.
        if (book) SidusHelper.BookForTaxi(app(), "", 8, 0, 2, new ArrayList<>(), time, 0, (type, taxi) -> answer[0] = taxi);
        else SidusHelper.AskForTaxi(app(), "", 8, 0, 2, new ArrayList<>(), 0, (type, taxi) -> answer[0] = taxi);
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    private int restart() {
        // reset clears the Manager so that start goes through the splash again.
        Manager.getManager().reset();
        return start();
    }

    // The central's answer, as the server gives it
    private SidusAppConfigurationEntity configuration() {
        SidusAppConfigurationEntity[] answer = new SidusAppConfigurationEntity[1];
        SidusHelper.GetAppConfiguration(app(), c -> answer[0] = c);
        // Waits up to 300 idles of 100 ms, about 30 s of looper time, and then fails if no answer
        // came.
        for (int i = 0; answer[0] == null && i < 300; i++) idle(100);
        assertNotNull(answer[0]);
        return answer[0];
    }

    // A splash whose own requests get no answer (a port that accepts but never replies)
    private SplashScreenFragment silentSplash() throws Exception {
        // Connections to this socket queue in its backlog of 50 but are never accepted or read, so
        // each request waits without a reply.
        if (silent == null) silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        setPort(silent.getLocalPort());
        launch();
        return fragment();
    }

    private static void setPort(int port) throws Exception {
        // port is a private static field of SidusHelper, so it is set by reflection with a null
        // target.
        Field f = SidusHelper.class.getDeclaredField("port");
        f.setAccessible(true);
        f.setInt(null, port);
    }
}
