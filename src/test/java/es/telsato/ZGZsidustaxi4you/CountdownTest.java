/*
 * Checks the countdown screen that opens at launch when the user has a programmed service whose
 * search starts within the hour. The first test books such a service on the server, then checks
 * the countdown, the assistance panel, recreation and the move to the options screen once the
 * server starts the search. The second test checks the window used by checkCloserProgrammed, the
 * first tick's value and the alert shown once the near booking is cancelled elsewhere.
 */
package es.telsato.ZGZsidustaxi4you;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;

import org.junit.Test;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.regex.*;

public class CountdownTest extends AppTest {

    @Test
    public void nearServiceIsCountedDownUntilItStarts() throws InterruptedException {
        // Its search (start - 15 min) begins at the first whole minute at least 15 s away
        LocalDateTime search = LocalDateTime.now().plusSeconds(75).truncatedTo(ChronoUnit.MINUTES);
        // The start is 15 minutes after the search. Now 10:00:50 gives 10:02:05, truncated to
        // 10:02:00: 70 s away, never under 15 s.
        ServiceOptionsTest.book(phone, search.plusMinutes(15), "");
        grantPermissions();
        storeUser("Ana");
        assertEquals(R.id.serviceCountdown, start());
        waitUntil(() -> text(R.id.countdown).length() > 0);
        assertEquals(search.plusMinutes(15).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), text(R.id.dateTextEdit));
        assertEquals("Pza. Navarra 1 (Huesca)", text(R.id.origenTextEdit));
        assertEquals("Ps. Sagasta 1 (Zaragoza)", text(R.id.destinoTextView));
        // Minutes and seconds are each optional and may be singular or plural.
        assertTrue(text(R.id.countdown), text(R.id.countdown).matches("Tu taxi se pedirá en( \\d+ minutos?)?( \\d+ segundos?)?\\s*"));

        click(R.id.boton);
        assertEquals(VISIBLE, view(R.id.asistencia).getVisibility());
        click(R.id.asistencia_llamar);
        // The assistance call goes straight to the central's number.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:976000100", call.getDataString());
        click(R.id.asistencia_cancelar);
        assertEquals(GONE, view(R.id.asistencia).getVisibility());
        // Turned: the new screen counts down, the old one's countdown has ended
        recreate();
        // The recreated activity must stay on the countdown.
        idle(2000);
        assertEquals(R.id.serviceCountdown, screen());

        // The server starts the search by its own (real) clock; then the countdown's end finds it started
        while (LocalDateTime.now().isBefore(search)) Thread.sleep(200);
        // Runs at most 90 s of app time, one second at a time, leaving as soon as the screen
        // changes.
        for (int i = 0; i < 90 && screen() == R.id.serviceCountdown; i++) idle(1000);
        waitForScreen(R.id.opcionesServicioFragment);
        // The origin comes from the booked service.
        assertEquals("Pza. Navarra", Manager.getManager().origenAddress.shortAddress);
        assertEquals(42.1387, Manager.getManager().origenAddress.latitude, 1e-9);
    }

    @Test
    public void countdownArithmeticAndNoNearServiceLeft() {
        // Near: start - 15 min advance - now under one hour
        Manager m = Manager.getManager();
        // The search begins this many minutes before the start.
        m.central.advance = 15;
        // No programmed services means none is near.
        assertFalse(m.checkCloserProgrammed());
        ExpedientEntity e = new ExpedientEntity();
        m.user.programmedServices.add(e);
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        // 74 − 15 = 59 minutes is under the hour, so near; 76 − 15 = 61 is not.
        e.startDateTime = LocalDateTime.now().plusMinutes(74).format(stamp);
        assertTrue(m.checkCloserProgrammed());
        e.startDateTime = LocalDateTime.now().plusMinutes(76).format(stamp);
        assertFalse(m.checkCloserProgrammed());
        m.user.programmedServices.clear();

        // Search at about 30 minutes ahead, near; the second booking's search at 75 minutes is
        // not.
        LocalDateTime start = LocalDateTime.now().plusMinutes(45).truncatedTo(ChronoUnit.MINUTES);
        int near = ServiceOptionsTest.book(phone, start, "");
        ServiceOptionsTest.book(phone, start.plusMinutes(45), "");   // not near
        grantPermissions();
        storeUser("Ana");
        // before and after bracket the moment the first tick appears.
        long before = Calendar.getInstance().getTimeInMillis();
        assertEquals(R.id.serviceCountdown, start());
        waitUntil(() -> text(R.id.countdown).length() > 0);
        long after = Calendar.getInstance().getTimeInMillis();
        // The first tick shows start - advance - now + 5 s
        Matcher shown = Pattern.compile(".* (\\d+) minutos?(?: (\\d+) segundos?)?\\s*").matcher(text(R.id.countdown));
        assertTrue(text(R.id.countdown), shown.matches());
        // "12 minutos 30 segundos" gives 12 × 60 + 30 = 750 s.
        long seconds = Long.parseLong(shown.group(1)) * 60 + (shown.group(2) == null ? 0 : Long.parseLong(shown.group(2)));
        // Expected first value: start minus the 15-minute advance plus 5 s, in epoch milliseconds.
        long search = start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() - 15 * 60000 + 5000;
        // The shown seconds must fall between the values computed at after and at before, with 2 s
        // of slack below for truncation.
        assertTrue(seconds + " s", seconds <= (search - before) / 1000 && seconds >= (search - after) / 1000 - 2);

        // The near booking is cancelled elsewhere: the refresh (each 45 s) finds none near and the alert shows
        assertTrue(ServiceOptionsTest.post("AppCancelBookTaxi", "{\"programmedExpedientId\":" + near + "}").contains("Success"));
        // Runs the app clock through one 45 s refresh period.
        idle(45000);
        waitUntil(() -> view(R.id.alert).getVisibility() == VISIBLE);
        click(R.id.alertButton);
        // The alert's button returns to the hub.
        waitForScreen(R.id.direccionesFragment);
    }
}
