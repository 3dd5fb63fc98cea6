package es.telsato.ZGZsidustaxi4you;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.entities.Restriction;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppTaxiEntity;
import es.telsato.ZGZsidustaxi4you.fragments.HistoryServicesFragment;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;

public class MenuTest extends AppTest {

    // From the hub, its toolbar button
    private void openMenu() {
        idle(100);
        clickToolbarButton();
        assertEquals(R.id.menuUsuarioFragment, screen());
    }

    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle(100);
    }

    private int shown(int id) {
        return view(id).getVisibility();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    // The app started again (the splash loads the user's services from the server), then a menu entry's list
    private LinearLayout restartAndOpen(int entry) {
        Manager.getManager().reset();
        assertEquals(R.id.direccionesFragment, start());
        openMenu();
        click(entry);
        return view(R.id.programados);
    }

    // The trip's origin, as the options screen sends it
    private void origin() {
        Address o = Manager.getManager().origenAddress;
        o.shortAddress = "C. Coso";
        o.number = "15";
        o.city = "Zaragoza";
        o.latitude = 41.654483;
        o.longitude = -0.882044;
    }

    // Books a service two days ahead, Mascota and Monovolumen checked (mask 5), as the options screen does
    private Calendar book() {
        origin();
        ArrayList<Restriction> list = new ArrayList<>();
        for (Restriction r : Manager.getManager().central.restrictionList) {
            list.add(new Restriction(r, r.description));
            list.get(list.size() - 1).checked = r.restrictionValue == 1 || r.restrictionValue == 4;
        }
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 2);
        String[] answer = new String[1];
        SidusHelper.BookForTaxi(activity, "Ana|extra|b", 12.5f, 2f, 2f, list, when, 0,
                (type, v) -> answer[0] = v == null ? type : v.errorMessage);
        waitUntil(() -> answer[0] != null);
        assertEquals("Success", answer[0]);
        return when;
    }

    // J12: the menu shows the central's description and the version; profile, programmed and history open and
    // their back returns to the menu through the hub; phone assistance calls the central
    @Test
    public void menuOpensItsScreens() {
        grantPermissions();
        storeUser("Ana");
        start();
        openMenu();
        assertEquals("Taxis en Zaragoza las 24 horas", text(R.id.logo_description));
        assertEquals("v4.0.0", text(R.id.versionText));
        int[][] items = {{R.id.perfil, R.id.registroDireccionesFragment},
                {R.id.servicios_programados, R.id.programmedServicesFragment},
                {R.id.historial_reservas, R.id.historyServicesFragment}};
        for (int[] item : items) {
            click(item[0]);
            assertEquals(item[1], screen());
            back();
            waitForScreen(R.id.menuUsuarioFragment);
        }
        click(R.id.asistencia_telefonica);
        assertEquals(VISIBLE, shown(R.id.asistencia));
        assertEquals(GONE, shown(R.id.tlf));
        click(R.id.asistencia_llamar);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000100", call.getDataString());
        assertEquals(GONE, shown(R.id.asistencia));
        back();
        assertEquals(R.id.direccionesFragment, screen());
    }

    // J12 rules: the programmed entry shows when the central allows programming or the user has programmed
    // services; without call permission the number is shown and the call button hidden
    @Test
    public void menuRules() {
        storeUser("Ana");
        start();
        openMenu();
        assertEquals(VISIBLE, shown(R.id.servicios_programados));
        back();
        Manager.getManager().central.programmed = 0;
        openMenu();
        assertEquals(GONE, shown(R.id.servicios_programados));
        assertEquals(GONE, shown(R.id.servicios_programados_divider));
        click(R.id.asistencia_telefonica);
        assertEquals("976000100", text(R.id.tlf));
        assertEquals(VISIBLE, shown(R.id.tlf));
        assertEquals(GONE, shown(R.id.asistencia_llamar));
        back();
        assertEquals(GONE, shown(R.id.asistencia));
        back();
        Manager.getManager().user.programmedServices.add(new ExpedientEntity());
        openMenu();
        assertEquals(VISIBLE, shown(R.id.servicios_programados));
    }

    // J13: a booked service is listed; its detail shows the price breakdown and the restrictions decoded from
    // the mask (greedily over the list sorted by value) and the comment; cancelling it removes it on the server
    @Test
    public void programmedDetailAndCancel() {
        storeUser("Ana");
        start();
        Calendar when = book();
        LinearLayout list = restartAndOpen(R.id.servicios_programados);
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("C. Coso 15 (Zaragoza)", text(row, R.id.text_origin));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(when.getTime()), text(row, R.id.date));
        row.performClick();
        assertEquals(VISIBLE, shown(R.id.detail));
        assertEquals("12.50€", text(R.id.recorridoPriceTextEdit));
        assertEquals("2.00€", text(R.id.supplementTextEdit));
        assertEquals("14.50€", text(R.id.priceTextEdit));
        assertEquals("Necesidades especiales: Monovolumen, Mascota, extra", text(R.id.constraintsText));
        // A comment that ends at its pipe adds no text
        Manager.getManager().user.programmedServices.get(0).comments = "Ana|";
        row.performClick();
        assertTrue(text(R.id.constraintsText).startsWith("Necesidades especiales: Monovolumen, Mascota"));

        click(R.id.eliminar);
        waitUntil(() -> shown(R.id.ticketText) == VISIBLE);
        assertEquals("Servicio anulado", text(R.id.confirmationTitle));
        assertEquals("No tienes servicios programados", text(list.getChildAt(0), R.id.text));
        SidusAppServicesEntity[] services = new SidusAppServicesEntity[1];
        SidusHelper.GetAppServices(activity, phone, v -> services[0] = v);
        waitUntil(() -> services[0] != null);
        assertTrue(services[0].programmedExpedientList.isEmpty());
    }

    // J14: a ride served by the server is listed with its price; the ticket button asks the server, which
    // sends at most two tickets per service
    @Test
    public void historyAndTicket() {
        prefs().edit().putString("email", "ana@correo.es").commit();
        storeUser("Ana");
        start();
        origin();
        Address d = Manager.getManager().destinationAddress;
        d.shortAddress = "Ps. María Agustín";
        d.city = "Zaragoza";
        d.latitude = 41.6495;
        d.longitude = -0.8885;
        SidusAppTaxiEntity[] taxi = new SidusAppTaxiEntity[1];
        SidusHelper.AskForTaxi(activity, "", 7.5f, 1f, 1f, new ArrayList<>(), 0, (type, v) -> taxi[0] = v);
        waitUntil(() -> taxi[0] != null);
        ExpedientEntity ride = new ExpedientEntity();
        ride.idExpedient = taxi[0].resourceEntity.idExpedient;
        ride.resourceserveit = taxi[0].resourceEntity.idResource;
        Manager.getManager().user.immediateServices.add(ride);
        int[] state = {0};
        for (int i = 0; i < 30 && state[0] != 2; i++) {   // each position poll moves the taxi on
            state[0] = -1;
            SidusHelper.AppAskForTaxiPosition(activity, 0, 0, (type, v) -> state[0] = v.resourceEntity.state);
            waitUntil(() -> state[0] != -1);
        }
        assertEquals(2, state[0]);
        SidusAppServicesEntity[] services = new SidusAppServicesEntity[1];
        SidusHelper.GetAppServices(activity, phone, v -> services[0] = v);
        waitUntil(() -> services[0] != null);
        assertEquals(1, services[0].servedExpedientList.size());
        LinearLayout list = restartAndOpen(R.id.historial_reservas);
        assertEquals(1, Manager.getManager().user.servedServices.size());
        waitUntil(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.text_origin) != null);
        idle(600);
        assertEquals("C. Coso, 15 (Zaragoza)", text(list.getChildAt(0), R.id.text_origin));
        assertEquals("Ps. María Agustín (Zaragoza)", text(list.getChildAt(0), R.id.text_destination));
        // A service without its start time opens too
        Manager.getManager().user.servedServices.get(0).startDateTime = null;
        list.getChildAt(0).performClick();
        assertEquals(VISIBLE, shown(R.id.detail));
        assertEquals("No definida", text(R.id.fechaTextEdit));
        assertEquals("1.00€", text(R.id.supplementTextEdit));
        assertEquals("8.50€", text(R.id.priceTextEdit));
        assertEquals(VISIBLE, shown(R.id.enviar));
        String sent = "Recibirás el ticket del servicio en tu correo electrónico.";
        for (String answer : new String[]{sent, sent, activity.getString(R.string.HistoryModalSuccess_TextErrorMax)}) {
            view(R.id.enviar).performClick();
            waitUntil(() -> shown(R.id.ticketText) == VISIBLE);
            assertEquals("Solicitud de ticket", text(R.id.confirmationTitle));
            assertEquals(answer, text(R.id.ticketText));
        }
        // An answer that comes when the screen was turned meanwhile is dropped
        HistoryServicesFragment history = fragment();
        history.getAskTicketResponse(R.string.HistoryModalSuccess_Title, R.string.HistoryModalSuccess_TextErrorMax);
        recreate();
        idle(1000);
        assertEquals(R.id.historyServicesFragment, screen());
    }
}
