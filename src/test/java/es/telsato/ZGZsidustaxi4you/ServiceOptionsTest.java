/*
 * Robolectric tests of the service options screen, where a priced trip is requested at once or
 * booked for later, checked against the server the app talks to. openOptions grants permissions,
 * stores a user, sets origin and destination on the Manager, asks for a price and waits until one
 * shows. The tests then drive switches, pickers and buttons, and check the summary, the
 * confirmation window and what the server holds. post, book and services call the server directly
 * with JSON, so bookings and searches made outside the app can be set up and read back. price
 * builds price answers that are fed straight to refreshRoutePrice.
 */
package es.telsato.ZGZsidustaxi4you;

import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.entities.*;
import es.telsato.ZGZsidustaxi4you.fragments.OpcionesServicioFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;

public class ServiceOptionsTest extends AppTest {

    /**
     * Builds an Address whose long form adds number 1 to the short street, with the city and
     * coordinates given.
     */
    static Address place(String shortAddress, String city, double lat, double lon) {
        Address a = new Address();
        a.address = shortAddress + ", 1";
        a.shortAddress = shortAddress;
        a.number = "1";
        a.city = city;
        a.latitude = lat;
        a.longitude = lon;
        return a;
    }

    /**
     * Two points in Zaragoza with the same longitude, used as origin and destination.
     */
    static final Address COSO = place("C. Coso", "Zaragoza", 41.6548, -0.8826), SAGASTA = place("Ps. Sagasta", "Zaragoza", 41.6446, -0.8826);

    // The stand-in server asked directly, as another device of the user would
    static String post(String endpoint, String json) {
        try {
            // setDoOutput makes the connection send a POST with the JSON body; any failure,
            // including an error status raised by getInputStream, becomes an AssertionError, so
            // the test fails at the call.
            HttpURLConnection c = (HttpURLConnection) new URL("https://taxi-api.example:11527/api/clientNet/" + endpoint).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // A booking of the phone from Huesca (out of the service area: its search finds no taxi), made elsewhere.
    // Its search begins at start - 15 min (whole minutes).
    static int book(String phone, LocalDateTime start, String comments) {
        // The body is written with single quotes, and each one is replaced by a double quote to
        // make JSON; the answer is parsed, and only its programmed expedient id is returned.
        return new Gson().fromJson(post("AppBookTaxi", String.format(Locale.ROOT, "{'phone':'%s','name':'Ana','comments':'%s',"
                + "'constraints':1,'advance':15,'year':%d,'month':%d,'day':%d,'hour':%d,'minute':%d,'orgStreet':'Pza. Navarra',"
                + "'orgStreetNumber':'1','orgCity':'Huesca','orgLatitude':42.1387,'orgLongitude':-0.4086,'dstStreet':'Ps. Sagasta',"
                + "'dstStreetNumber':'1','dstCity':'Zaragoza','dstLatitude':41.6446,'dstLongitude':-0.8826}", phone, comments,
                start.getYear(), start.getMonthValue(), start.getDayOfMonth(), start.getHour(), start.getMinute()).replace('\'', '"')),
                SidusAppTaxiEntity.class).resourceEntity.programmedExpedientId;
    }

    /**
     * Reads the server's current service list for the test phone, used to see searches the app has
     * started or cancelled.
     */
    private SidusAppServicesEntity services() {
        return new Gson().fromJson(post("GetAppServices", "{\"fromPhone\":\"" + phone + "\"}"), SidusAppServicesEntity.class);
    }

    // A user at the hub asks the price of the trip and waits on the service options screen
    private void openOptions(Address origin, Address destination) {
        grantPermissions();
        storeUser("Ana");
        // With permissions and a user stored, start lands on the hub; passing new Address
        // instances keeps the Manager from holding the static constants themselves.
        assertEquals(R.id.direccionesFragment, start());
        Manager.getManager().origenAddress = new Address(origin);
        Manager.getManager().destinationAddress = new Address(destination);
        click(R.id.pedirButton);
        waitForScreen(R.id.opcionesServicioFragment);
        waitUntil(() -> !text(R.id.Precio).isEmpty());   // priced: the request may go
    }

    private Switch restriction(String text) {
        // findViewsWithText matches views whose text contains the given text, ignoring case, and
        // get(0) throws if no switch matched.
        ArrayList<View> found = new ArrayList<>();
        view(R.id.restrictions).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Switch) found.get(0);
    }

    private static double euros(String shown) {
        // Turns a shown price such as "12,50 €" into 12.5 by dropping the suffix and changing the
        // decimal comma to a point.
        return Double.parseDouble(shown.replace(" €", "").replace(",", "."));
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == VISIBLE;
    }

    private String dateField() {
        return ((TextInputLayout) view(R.id.date_time_open)).getEditText().getText().toString();
    }

    @Test
    public void immediateRequestIsTracked() {
        openOptions(COSO, SAGASTA);
        assertEquals("C. Coso, 1 (Zaragoza)", text(R.id.origenTextEdit));
        assertEquals("Precio:", text(R.id.priceLabel));
        double price = euros(text(R.id.Precio));
        restriction("Monovolumen").performClick();   // a 2 € supplement: the closed price is asked again
        waitUntil(() -> !text(R.id.Precio).isEmpty());
        // The new price is compared as a double, with a 0.001 tolerance.
        assertEquals(price + 2, euros(text(R.id.Precio)), 0.001);
        ((EditText) view(R.id.InformacionConductor)).setText("Portal 2");

        // Accept opens the summary, whose lines are built from the choices; the price line uses
        // the default locale's format of price + 2.
        click(R.id.acceptButton);
        assertTrue(shown(R.id.resumen));
        assertEquals("•  Servicio inmediato", text(R.id.ConfirmacionProgramado));
        assertEquals("•  Comentarios para el conductor: Portal 2", text(R.id.ConfirmacionComentario));
        assertEquals("•  Necesidades especiales: Monovolumen", text(R.id.ConfirmacionRestricciones));
        assertEquals("Precio: " + String.format("%.2f", price + 2) + "€", text(R.id.ConfirmacionPrecio));

        click(R.id.BotonConfirmar);   // cash
        assertTrue(shown(R.id.loading));
        waitForScreen(R.id.recorridoFragment);
        // Tracking needs an immediate service with a serving resource on the Manager's user.
        assertNotNull(Manager.getManager().user.immediateServices.get(0).resourceserveit);
        // The server stores the minivan switch as constraints value 4.
        assertEquals(4, services().expedientList.get(0).constraints);
        // The options screen's quarter-hour price refresh ends with it: no answer reaches it after
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    }

    @Test
    public void programmedRequestIsBookedWithinTheDateLimits() {
        // Taken before the screen opens, so the picker's minimum, less any margin, must fall
        // between this moment and now.
        long opened = Calendar.getInstance().getTimeInMillis();
        openOptions(COSO, SAGASTA);
        click(R.id.Programado);
        ((TextInputLayout) view(R.id.date_time_open)).getEditText().performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = picker.findViewById(R.id.date_picker);
        TimePicker time = picker.findViewById(R.id.time_picker);
        // The 30 min margin moves the earliest day only in the first quarter of the hour; the latest is 7 days on
        Calendar now = Calendar.getInstance(), made = Calendar.getInstance();
        // A minimum more than 20 minutes past now shows that the 30-minute margin was added;
        // removing it must give a moment between opening and now.
        boolean moved = date.getMinDate() > now.getTimeInMillis() + 20 * 60000;
        made.setTimeInMillis(date.getMinDate() - (moved ? 30 * 60000 : 0));
        assertTrue(made.getTimeInMillis() >= opened && made.getTimeInMillis() <= now.getTimeInMillis());
        // The margin is added exactly when the minute of that moment is under 15: at 10:07 the
        // minimum becomes 10:37, while at 10:20 it stays 10:20.
        assertEquals(moved, made.get(Calendar.MINUTE) < 15);
        made.setTimeInMillis(date.getMinDate());
        // The maximum is the minimum plus seven calendar days.
        made.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(made.getTimeInMillis(), date.getMaxDate());
        // A time before now + 30 min is refused and the dialog stays
        time.setHour(now.get(Calendar.HOUR_OF_DAY));
        time.setMinute(now.get(Calendar.MINUTE));
        picker.findViewById(R.id.date_time_set).performClick();
        TextView error = picker.findViewById(R.id.error_msg);
        assertEquals("El servicio debe programarse con al menos 30 minutos de antelación.", error.getText().toString());
        assertTrue(picker.isShowing());
        assertEquals("", dateField());

        // Tomorrow at 10:00 is within both limits, so the dialog closes and the field shows the
        // day as dd/MM/yyyy; now keeps holding tomorrow for the second booking.
        now.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        time.setHour(10);
        time.setMinute(0);
        picker.findViewById(R.id.date_time_set).performClick();
        idle(100);
        assertFalse(picker.isShowing());
        String day = new SimpleDateFormat("dd/MM/yyyy").format(now.getTime());
        assertEquals(day + " a las 10:00", dateField());
        waitUntil(() -> !text(R.id.Precio).isEmpty());   // priced for that moment
        click(R.id.acceptButton);
        assertEquals("•  Servicio programado para el " + day + " a las 10:00", text(R.id.ConfirmacionProgramado));
        click(R.id.BotonConfirmar);
        waitUntil(() -> text(R.id.confirmationTitle).equals("Servicio programado"));
        assertEquals("Tu servicio se ha programado correctamente.", text(R.id.confirmationText));
        // The booking is kept in the user's programmed services with the chosen hour.
        ExpedientEntity booked = Manager.getManager().user.programmedServices.get(0);
        assertEquals(10, booked.hour);
        click(R.id.confirmar);
        waitForScreen(R.id.direccionesFragment);

        // Two more booked elsewhere fill the server's 3: it refuses the next, and the back arrow closes the refusal
        LocalDateTime later = LocalDateTime.now().plusDays(2).truncatedTo(ChronoUnit.MINUTES);
        // ids keeps all three bookings so that each one is cancelled at the end.
        int[] ids = {booked.idProgrammedExpedient, book(phone, later, ""), book(phone, later.plusMinutes(1), "")};
        Manager.getManager().origenAddress = new Address(COSO);
        Manager.getManager().destinationAddress = new Address(SAGASTA);
        click(R.id.pedirButton);
        waitForScreen(R.id.opcionesServicioFragment);
        click(R.id.Programado);
        ((TextInputLayout) view(R.id.date_time_open)).getEditText().performClick();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(11);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(0);
        picker.findViewById(R.id.date_time_set).performClick();
        waitUntil(() -> !text(R.id.Precio).isEmpty());
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);
        // The server already holds three bookings, so it refuses this fourth one and the
        // confirmation window shows Error.
        waitUntil(() -> text(R.id.confirmationTitle).equals("Error"));
        clickToolbarButton();
        assertFalse(shown(R.id.confirmation));
        // The server holds them (cancelled here: they would start on the shared server)
        for (int id : ids) assertTrue(post("AppCancelBookTaxi", "{\"programmedExpedientId\":" + id + "}").contains("Success"));
    }

    @Test
    public void searchIsCancelledFromTheLoadingWindow() {
        openOptions(COSO, SAGASTA);
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);
        waitUntil(() -> !services().expedientList.isEmpty());   // the search has begun
        assertTrue(shown(R.id.loading));
        // Cancelling from the loading window removes the search on the server, as the empty list
        // below shows.
        click(R.id.boton_cancelar);
        waitUntil(() -> shown(R.id.confirmation));
        assertEquals("Servicio cancelado", text(R.id.confirmationTitle));
        assertEquals("Tu solicitud de taxi se ha cancelado.", text(R.id.confirmationText));
        assertTrue(services().expedientList.isEmpty());
    }

    // A supplement without a bit travels in the comments; from a service in progress it comes back checked, with
    // the ip and the text, and goes again with the next request, which (out of the service area) times out
    @Test
    public void supplementsComeBackFromTheServiceAndTimeout() {
        // The screen parses this text back: the part between double asterisks goes to ip_text, the
        // part before the marker to the driver note, and the name after the marker turns on its
        // switch.
        String comments = "Ana / **Estación de Huesca** Portal 2 - SUPLEMENTOS: Maletas grandes";
        // With the 15-minute advance sent by book, a start 15 minutes from now makes the server
        // search begin at once.
        book(phone, LocalDateTime.now().withSecond(0).plusMinutes(15), comments);   // its search begins at once
        grantPermissions();
        storeUser("Ana");
        // A search in progress makes start open the options screen, filled from that service.
        assertEquals(R.id.opcionesServicioFragment, start());
        idle(100);
        assertTrue(restriction("Maletas grandes").isChecked());
        assertTrue(restriction("Mascota").isChecked());   // bit 1
        assertEquals("Estación de Huesca", text(R.id.ip_text));
        assertEquals("Portal 2", text(R.id.InformacionConductor));

        waitUntil(() -> shown(R.id.confirmation));   // that search found no taxi
        click(R.id.confirmar);
        // The next request goes out with the restored choices.
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);
        waitUntil(() -> !services().expedientList.isEmpty());
        ExpedientEntity sent = services().expedientList.get(0);
        // The sent comments may carry a prefix but must end with the original text, shown as the
        // message on failure; constraints stays 1.
        assertTrue(sent.comments, sent.comments.endsWith(comments));
        assertEquals(1, sent.constraints);

        waitUntil(() -> shown(R.id.confirmation));
        assertEquals("Error", text(R.id.confirmationTitle));
        assertEquals("No hemos encontrado ningún taxi disponible. Puedes llamar a la central a uno de estos teléfonos.",
                text(R.id.confirmationText));
        LinearLayout phones = view(R.id.phonesList);
        assertTrue(shown(R.id.phonesList));
        // The second row of the phone list holds this central phone; the first row is not checked.
        assertEquals("976000102", ((TextView) phones.getChildAt(1)).getText().toString());
    }

    private static SidusRoutePriceEntity price(int mode, float total) {
        // State 1, a closed-price mode and a total are the only fields set, enough for
        // refreshRoutePrice to show or hide the price.
        SidusRoutePriceEntity p = new SidusRoutePriceEntity();
        p._state = 1;
        p._closedPriceMode = mode;
        p._totalPrice = total;
        return p;
    }

    @Test
    public void priceLabelsAndRefusedRequests() {
        // A trip to Sevilla gets the estimate label and a price over 500, which confirm refuses
        // with its title before any loading window shows.
        openOptions(COSO, place("Av. Constitución", "Sevilla", 37.3861, -5.9926));
        assertEquals("Precio estimado:", text(R.id.priceLabel));
        assertTrue(euros(text(R.id.Precio)) > 500);
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);
        assertEquals("Importe demasiado alto", text(R.id.confirmationTitle));
        assertFalse(shown(R.id.loading));
        click(R.id.confirmar);

        OpcionesServicioFragment options = fragment();
        options.refreshRoutePrice(price(0, 0));   // an estimate of 0 is not shown
        assertFalse(shown(R.id.precioLayout));
        click(R.id.acceptButton);
        // Without a price, the summary hides both price lines.
        assertFalse(shown(R.id.ConfirmacionPrecio) || shown(R.id.ConfirmacionSinParadas));
        click(R.id.BotonModificar);
        // Mode 2 labels the price as a maximum and mode 1 as a closed price; 12.5 shows as "12,50
        // €", with the decimal comma.
        options.refreshRoutePrice(price(2, 12.5f));
        assertEquals("Precio máximo:", text(R.id.priceLabel));
        assertEquals("12,50 €", text(R.id.Precio));
        options.refreshRoutePrice(price(1, 12.5f));
        assertEquals("Precio:", text(R.id.priceLabel));

        click(R.id.Tarjeta);
        click(R.id.acceptButton);
        click(R.id.BotonConfirmar);   // the payment is refused: nothing is asked
        // The idle gives any delayed request time to show before the three views are checked.
        idle(1000);
        assertTrue(shown(R.id.resumen) && !shown(R.id.loading) && !shown(R.id.confirmation));

        // "Too Fast" comes only if the phone's search began between the app's services poll and its request
        SidusAppTaxiEntity tooFast = new SidusAppTaxiEntity();
        tooFast.errorMessage = "Too Fast";
        // getTaxi is called directly with the answer the server gives in that case, to check the
        // title shown.
        options.getTaxi("immediate", tooFast);
        assertEquals("Espera un momento", text(R.id.confirmationTitle));
    }
}
