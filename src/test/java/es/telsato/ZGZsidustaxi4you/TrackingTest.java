package es.telsato.ZGZsidustaxi4you;

import static android.view.View.VISIBLE;
import static org.junit.Assert.*;

import android.os.Handler;
import android.os.SystemClock;
import android.text.*;
import android.widget.*;

import com.google.android.gms.maps.model.*;

import es.telsato.ZGZsidustaxi4you.entities.*;
import es.telsato.ZGZsidustaxi4you.fragments.RecorridoFragment;

import org.junit.Test;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

public class TrackingTest extends AppTest {

    // From Calle Coso 1: a taxi asked from the service options, until its first position
    private RecorridoFragment requestTaxi(Address destination, TextWatcher titles) {
        grantPermissions();
        storeUser("Ana");
        assertEquals(R.id.direccionesFragment, start());
        Manager.getManager().origenAddress = new Address(ServiceOptionsTest.COSO);
        Manager.getManager().destinationAddress = new Address(destination);
        click(R.id.pedirButton);
        waitForScreen(R.id.opcionesServicioFragment);
        waitUntil(() -> !text(R.id.Precio).isEmpty());   // priced: the request may go
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);
        waitForScreen(R.id.recorridoFragment);
        waitUntil(() -> view(R.id.detailsTitle) != null);
        if (titles != null) ((TextView) view(R.id.detailsTitle)).addTextChangedListener(titles);
        waitUntil(() -> text(R.id.Nombre).length() > 0);
        return fragment();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws ReflectiveOperationException {
        Field f = RecorridoFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static String phase(CharSequence title) {
        return title.toString().replaceAll(" \\d.*", "");
    }

    private static LatLng taxi(RecorridoFragment ride) throws ReflectiveOperationException {
        return ((Marker) field(ride, "taxiMarker")).getPosition();
    }

    @Test
    public void rideIsFollowedUntilRated() throws Exception {
        List<String> phases = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        RecorridoFragment ride = requestTaxi(ServiceOptionsTest.SAGASTA, new TextWatcher() {   // 1.1 km
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }

            public void onTextChanged(CharSequence s, int a, int b, int c) { }

            public void afterTextChanged(Editable s) {   // once per position answer
                if (phases.isEmpty() || !phases.get(phases.size() - 1).equals(phase(s))) phases.add(phase(s));
                times.add(SystemClock.uptimeMillis());
            }
        });
        assertTrue(text(R.id.Nombre), text(R.id.Nombre).matches("Conductor: \\p{L}+"));
        assertTrue(text(R.id.Coche), text(R.id.Coche).matches("Vehículo: \\p{L}+ \\p{L}+"));
        assertTrue(text(R.id.Puerta), text(R.id.Puerta).matches("Licencia: \\d{4}"));
        // The route, from the WKT line, runs from the taxi to the pickup
        ExpedientEntity service = Manager.getManager().user.immediateServices.get(0);
        List<LatLng> route = ((Polyline) field(ride, "path")).getPoints();
        LatLng first = taxi(ride), end = route.get(route.size() - 1);
        assertEquals(first.latitude + first.longitude, route.get(0).latitude + route.get(0).longitude, 1e-6);
        assertEquals(service.orgLatitude + service.orgLongitude, end.latitude + end.longitude, 1e-6);
        idle(10000);
        waitUntil(() -> times.size() > 1);
        LatLng moved = taxi(ride);   // the taxi marker moves
        assertNotEquals(0, Math.abs(moved.latitude - first.latitude) + Math.abs(moved.longitude - first.longitude), 1e-6);

        for (int i = 0; i < 300 && view(R.id.valoracion).getVisibility() != VISIBLE; i++) idle(1000);
        assertEquals(VISIBLE, view(R.id.valoracion).getVisibility());
        assertEquals(List.of("Tu taxi llegará en", "Tu taxi está en el punto de recogida", "Llegada al destino en", "Llegando al destino"), phases);
        // A poll each 10 s: the answers come as often, give or take their network time
        assertEquals(10000, (times.get(times.size() - 1) - times.get(0)) / (times.size() - 1.0), 1000);

        // The rating (its button is hidden by the app, its handler still works) is sent, then back to the hub
        ((RatingBar) view(R.id.ratingBar)).setRating(4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            view(R.id.rate_yes).performClick();
            waitForScreen(R.id.direccionesFragment);
            waitUntil(() -> out.toString().contains("{\"answerMessage\":\"Success\"}"));   // AppServiceRating's answer
        } finally {
            System.setOut(console);
        }
        assertTrue(Manager.getManager().user.immediateServices.isEmpty());
        assertEquals(service.idExpedient, Manager.getManager().user.servedServices.get(0).idExpedient);
    }

    // A position answer: the taxi km north of a point
    private static SidusAppTaxiEntity position(double lat, double lon, double km, String route) {
        SidusAppTaxiEntity e = new SidusAppTaxiEntity();
        e.resourceEntity.state = 1;
        e.resourceEntity.carState = 2;
        e.resourceEntity.resourceLatitude = lat + Math.toDegrees(km / 6371);
        e.resourceEntity.resourceLongitude = lon;
        e.resourceEntity.route = route;
        return e;
    }

    // Phases by distance (under 0.1 km picking up, leaving it over 0.125 km, under 0.1 km to the destination
    // stopping), the WKT route parsing, and a cancelled service's window
    @Test
    public void phasesRouteAndCancelledService() throws Exception {
        // To the airport, in the service area but outside the city: a maximum price. Its next poll is 10 s on
        RecorridoFragment ride = requestTaxi(ServiceOptionsTest.place("Ctra. del Aeropuerto", "Zaragoza", 41.6662, -1.0415), null);
        assertTrue(text(R.id.Precio), text(R.id.Precio).startsWith("Precio máximo: "));
        ExpedientEntity s = Manager.getManager().user.immediateServices.get(0);
        String[] expected = {"Tu taxi llegará en", "Tu taxi está en el punto de recogida", "Tu taxi está en el punto de recogida",
                "Llegada al destino en", "Llegada al destino en", "Llegando al destino"};
        double[][] at = {{s.orgLatitude, s.orgLongitude, 0.105}, {s.orgLatitude, s.orgLongitude, 0.095},
                {s.orgLatitude, s.orgLongitude, 0.12}, {s.orgLatitude, s.orgLongitude, 0.13},
                {s.dstLatitude, s.dstLongitude, 0.105}, {s.dstLatitude, s.dstLongitude, 0.095}};
        for (int i = 0; i < at.length; i++) {
            ride.getTaxi("", position(at[i][0], at[i][1], at[i][2], i == 3 ? "LINESTRING (-0.88 41.65, EMPTY, -0.87 41.64)" : ""));
            assertEquals(expected[i], phase(text(R.id.detailsTitle)));
            if (i == 3) {   // "lon lat" pairs, EMPTY left out
                String points = "";
                for (LatLng p : ((Polyline) field(ride, "path")).getPoints()) points += p.latitude + " " + p.longitude + ", ";
                assertEquals("41.65 -0.88, 41.64 -0.87, ", points);
            }
        }

        // Turned: the old screen polls no more
        recreate();
        idle(11000);
        assertFalse(((Handler) field(ride, "handler")).hasCallbacks(field(ride, "runnable")));
        ride = fragment();

        SidusAppTaxiEntity cancelled = new SidusAppTaxiEntity();
        cancelled.resourceEntity.state = 5;
        ride.getTaxi("", cancelled);
        assertEquals(VISIBLE, view(R.id.confirmation).getVisibility());
        click(R.id.confirmar);
        waitForScreen(R.id.direccionesFragment);
    }
}
