/*
 * Drives the trip's address screens through the app's own views: typed search with server rows,
 * the map picker and the hub that asks the price. The helpers type into the search field, find a
 * row by its exact text, read its icon resource and pick a row and confirm, which lands back on
 * the hub. The tests then check the Manager's origin or destination and the hub's text views. Map
 * tests read the camera through getMapAsync and move it with synthetic touch events. Each test
 * stores a registered user before start.
 */
package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.maps.model.LatLng;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppStreet;
import es.telsato.ZGZsidustaxi4you.entities.SidusRoutePriceEntity;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import es.telsato.ZGZsidustaxi4you.fragments.DireccionFragment;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import java.util.Date;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends AppTest {

    /**
     * Setting the text directly is enough for the search to run, as the rows that appear in later
     * waits show.
     */
    private void type(String s) {
        ((TextInputLayout) view(R.id.direccionIL)).getEditText().setText(s);
    }

    // The search row showing text, or null
    private View row(String text) {
        // Compares each row's R.id.text exactly, so the first row with equal text wins and a near
        // match returns null, which waitUntil keeps polling on.
        LinearLayout list = view(R.id.layoutDirecciones);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(text))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Reads the resource id the row's drawable was created from through its Robolectric shadow;
     * throws NullPointerException if no row has that text, so call it only after the row is known
     * to exist.
     */
    private int icon(String row) {
        return shadowOf(((ImageView) row(row).findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    // From the hub: search, pick the row and confirm
    private void pick(int entry, String typed, String shown) {
        // 0 means the search screen is already open; any other id is the hub button that opens it.
        if (entry != 0) click(entry);
        type(typed);
        // The rows come from a server answer, so the click must wait for them to be built.
        waitUntil(() -> row(shown) != null);
        row(shown).performClick();
        // Runs 600 ms of app time on the main looper, in 100 ms steps, before confirming.
        idle(600);
        click(R.id.acceptButton);
        // Confirming a chosen row returns to the hub.
        assertEquals(R.id.direccionesFragment, screen());
    }

    private String mapText() {
        return ((TextInputLayout) view(R.id.DireccionOrigen)).getEditText().getText().toString();
    }

    private boolean mapShown() {
        // Empty text or the loading prefix means the street under the camera has not been looked
        // up yet.
        return !mapText().isEmpty() && !mapText().startsWith(activity.getString(R.string.Map_Loading));
    }

    private MapView mapView() {
        // The MapView is the first child of the map container.
        return (MapView) ((FrameLayout) view(R.id.map)).getChildAt(0);
    }

    private GoogleMap map() {
        // A one-slot array lets the callback lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        mapView().getMapAsync(m -> map[0] = m);
        // Runs the main looper so the queued callback fires; without it map[0] stays null.
        idle(100);
        return map[0];
    }

    // J6: typing lists streets and POIs from the server; the picked street becomes the trip's origin
    @Test
    public void searchPicksOrigin() {
        storeUser("Ana");
        start();
        click(R.id.origen);
        // Baseline taken before any search, compared at the end.
        long dispatchers = dispatchers();
        type("hospital");
        waitUntil(() -> row("(Hospital Miguel Servet) Paseo Isabel la Católica, 1") != null);
        View clinico = row("(Hospital Clínico) Avenida San Juan Bosco, 15");
        // text2 holds the city under the row's address.
        assertEquals("Zaragoza", ((TextView) clinico.findViewById(R.id.text2)).getText().toString());
        assertEquals(R.drawable.poi_hospital, icon("(Hospital Clínico) Avenida San Juan Bosco, 15"));
        pick(0, "Coso 15", "Calle Coso, 15");
        Address origin = Manager.getManager().origenAddress;
        assertEquals("Calle Coso, 15", origin.address);
        // The picked row's street is kept whole in address, abbreviated in shortAddress ("Calle"
        // to "C.") and its number split out.
        assertEquals("C. Coso", origin.shortAddress);
        assertEquals("15", origin.number);
        assertEquals("Calle Coso, 15", text(R.id.origenText));
        // The requests share one queue: its dispatcher threads do not grow with them
        assertTrue(dispatchers() - dispatchers <= 4);
    }

    private static long dispatchers() {
        // Counts live threads whose class is named NetworkDispatcher, across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getSimpleName().equals("NetworkDispatcher")).count();
    }

    // J6 rules: confirm with nothing chosen shows the modal; saved rows; POI icon by code; an answer to an
    // older search id, or arriving after a new edit, is dropped
    @Test
    public void searchRules() {
        storeUser("Ana");
        UserAddresses saved = new UserAddresses();
        saved.houseAddress.address = "Plaza España, 4";
        saved.houseAddress.latitude = 41.6514;
        saved.houseAddress.longitude = -0.8805;
        // Saved addresses go into preferences as Gson JSON before start, so the search screen
        // lists the house entry as the row "Casa" with its address in text2.
        prefs().edit().putString("userAddresses", new Gson().toJson(saved)).commit();
        start();
        click(R.id.destino);
        // Confirming with nothing chosen opens the modal and stays on the search screen;
        // R.id.confirmar only closes it.
        click(R.id.acceptButton);
        assertEquals(View.VISIBLE, view(R.id.modal).getVisibility());
        assertEquals(R.id.direccionFragment, screen());
        click(R.id.confirmar);
        assertEquals(View.GONE, view(R.id.modal).getVisibility());
        assertEquals("Plaza España, 4", ((TextView) row("Casa").findViewById(R.id.text2)).getText().toString());

        type("pilar");
        waitUntil(() -> row("(Basílica del Pilar) Plaza del Pilar") != null);
        assertEquals(R.drawable.icon_generic_poi, icon("(Basílica del Pilar) Plaza del Pilar"));
        // A plain street row gets the compass icon, while this POI's row gets the generic one.
        assertEquals(R.drawable.brujula_direccional, icon("Plaza del Pilar"));
        type("estación");
        waitUntil(() -> row("(Estación Delicias) Avenida Navarra, 80") != null);
        assertEquals(R.drawable.poi_station, icon("(Estación Delicias) Avenida Navarra, 80"));

        DireccionFragment search = fragment();
        SidusAppStreet mayor = new SidusAppStreet();
        mayor.street = "Mayor";
        // Candidates delivered for search id "7" belong to no current search, so the row " Mayor"
        // must not appear and the earlier rows stay.
        search.getCandidates("7", new SidusAppStreet[]{mayor});
        assertNull(row(" Mayor"));
        assertNotNull(row("(Estación Delicias) Avenida Navarra, 80"));
        type("estació");
        // After a new edit, even id "0" is dropped; the rows that follow come from the new search.
        search.getCandidates("0", new SidusAppStreet[]{mayor});
        assertNull(row(" Mayor"));
        waitUntil(() -> row("(Estación Delicias) Avenida Navarra, 80") != null);

        // Clearing the field brings the saved rows back.
        type("");
        waitUntil(() -> row("Casa") != null);
        row("Casa").performClick();
        idle(600);
        click(R.id.acceptButton);
        assertEquals("Plaza España, 4", Manager.getManager().destinationAddress.address);
        assertEquals("Plaza España, 4", text(R.id.destinoText));
    }

    // J7: the map starts on the central's point and shows the street where the camera rests; a drag moves
    // the camera and a new street is looked up; confirm sets the destination
    @Test
    public void mapPicksDestination() {
        storeUser("Ana");
        start();
        click(R.id.destinoMapa);
        waitUntil(this::mapShown);
        assertEquals("Paseo María Agustín, 1", mapText());
        GoogleMap map = map();
        // The camera's initial target must lie within 0.002 degrees of the central's point.
        double lat = map.getCameraPosition().target.latitude, lon = map.getCameraPosition().target.longitude;
        assertEquals(41.6488, lat, 0.002);
        assertEquals(-0.8891, lon, 0.002);
        // Drag right by 0.0075 degrees of longitude: the camera goes west, to Avenida Madrid
        float px = (float) (0.0075 / 360 * 256 * activity.getResources().getDisplayMetrics().density
                * Math.pow(2, map.getCameraPosition().zoom));
        long t = SystemClock.uptimeMillis();
        // One gesture, all events stamped at the same time: down at x 10, move and up px further
        // right. px is 0.0075/360 of a world 256 dp wide at zoom 0, doubled per zoom level and
        // scaled by density; at zoom 16 and density 1 that is 0.0075/360 × 256 × 65536 ≈ 349.5 px.
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + px, 100, 0));
        mapView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10 + px, 100, 0));
        // The camera must follow the drag within 0.0002 degrees of longitude.
        assertEquals(lon - 0.0075, map.getCameraPosition().target.longitude, 0.0002);
        // The moved camera triggers a new street lookup; only its answer starts with the new
        // street.
        waitUntil(() -> mapShown() && mapText().startsWith("Avenida Madrid, "));
        String street = mapText();
        click(R.id.acceptButton);
        assertEquals(street, Manager.getManager().destinationAddress.address);
        assertEquals(street, text(R.id.destinoText));
    }

    // J7 rules: with location allowed the map starts on the GPS fix, later on the chosen address
    @Test
    public void mapStartsOnGpsThenAddress() {
        // With location allowed, the map's first point is the GPS fix rather than the central's.
        grantPermissions();
        storeUser("Ana");
        ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.6441);
        fix.setLongitude(-0.8948);
        // The fix carries the current elapsed-realtime stamp.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(fix);
        // The app has handled the fix once the GPS location has an address.
        waitUntil(() -> !Manager.getManager().gpsLocation.address.isEmpty());
        click(R.id.origenMapa);
        waitUntil(this::mapShown);
        assertTrue(mapText(), mapText().startsWith("Avenida Goya, "));
        click(R.id.acceptButton);
        // Kept to compare with what the map shows when reopened.
        Address origin = new Address(Manager.getManager().origenAddress);
        click(R.id.origenMapa);
        waitUntil(this::mapShown);
        assertEquals(origin.address, mapText());
        // Reopening centres on the confirmed origin to within 1e-5 degrees.
        assertEquals(origin.latitude, map().getCameraPosition().target.latitude, 1e-5);
        click(R.id.acceptButton);

        // A point of interest, then the street found on the map there: no place name is left
        pick(R.id.origen, "estación", "(Estación Delicias) Avenida Navarra, 80");
        // A POI pick stores the name from the row's parentheses in ip.
        assertEquals("Estación Delicias", Manager.getManager().origenAddress.ip);
        click(R.id.origenMapa);
        waitUntil(this::mapShown);
        click(R.id.acceptButton);
        // Confirming a map point replaces the POI, so ip is emptied.
        assertEquals("", Manager.getManager().origenAddress.ip);
    }

    // J8: the hub needs an origin to ask the price; it shows both addresses and opens the options with the
    // server's price
    @Test
    public void hubAsksPrice() {
        storeUser("Ana");
        start();
        // Asking without an origin stays on the hub and shows a toast.
        click(R.id.pedirButton);
        idle(1000);
        assertEquals(R.id.direccionesFragment, screen());
        assertEquals("Elige primero el origen del viaje", ShadowToast.getTextOfLatestToast());
        pick(R.id.origen, "Coso 15", "Calle Coso, 15");
        pick(R.id.destino, "Goya 20", "Avenida Goya, 20");
        assertEquals("Calle Coso, 15", text(R.id.origenText));
        assertEquals("Avenida Goya, 20", text(R.id.destinoText));
        Address o = Manager.getManager().origenAddress, d = Manager.getManager().destinationAddress;
        SidusRoutePriceEntity[] price = new SidusRoutePriceEntity[1];
        // The price is asked separately with the same points and the current time, to compare with
        // what the options screen shows.
        SidusHelper.GetRoutePrice(activity, new LatLng(o.latitude, o.longitude), new LatLng(d.latitude, d.longitude),
                new Date(), v -> price[0] = v);
        click(R.id.pedirButton);
        waitForScreen(R.id.opcionesServicioFragment);
        waitUntil(() -> price[0] != null);
        // The screen shows two decimals with a comma and the euro sign, e.g. 12.5 becomes "12,50
        // €"; String.format uses the default locale, so the dot is replaced as well.
        assertEquals(String.format("%.2f", price[0]._totalPrice).replace(".", ",") + " €", text(R.id.Precio));
    }
}
