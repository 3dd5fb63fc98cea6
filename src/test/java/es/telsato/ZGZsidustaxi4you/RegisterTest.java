/*
 * Robolectric tests of registration: the welcome slider and its dots, the phone entry that leads
 * to SMS code validation, the resend limits and the twelve-hour lock after three requests. Each
 * test starts with no stored user and enters a number through type. It fills the four code boxes
 * through code, then checks the current screen, the shared preferences and the Manager. The resend
 * test tees System.out into a StringWriter so that sent can count the SMS the app logs, and it
 * restores the stream in finally.
 */
package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;

public class RegisterTest extends AppTest {

    @Test
    public void sliderShowsTheCentralsSlidesWithLoopingDots() {
        start();
        ViewPager2 pager = view(R.id.viewPager2);
        LinearLayout dots = view(R.id.dotsContainer);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(3, dots.getChildCount());
        // Pager items and dots are offset by the looping copies: here item 2 lights dot 0, and
        // further down item 1 lights dot 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, activeDot());
        assertEquals("Pide un taxi en segundos desde donde estés", slideText(pager, 2));
        // Every 4 s the next page: 3, then 4, the end copy of page 1, where the slider jumps to page 1
        idle(9000);
        // Traced from item 2: after 4 s the pager is on item 3, after 8 s on item 4, which jumps
        // back to item 1; the 9 s idle ends there, with dot 2 lit.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, activeDot());
        assertEquals("Sigue en el mapa el taxi que viene a buscarte", slideText(pager, 1));
        // The dots choose the page, and the slider goes on from there
        dots.getChildAt(1).performClick();
        dots.getChildAt(2).performClick();
        assertEquals(1, pager.getCurrentItem());
        idle(4500);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, activeDot());
    }

    @Test
    public void validPhoneOpensTheValidationScreen() {
        start();
        // A nine-digit number beginning with 9 and an eight-digit number are both refused, and the
        // register screen stays.
        type("912345678");
        assertEquals(R.id.registerFragment, screen());
        type("61234567");
        assertEquals(R.id.registerFragment, screen());
        ViewPager2 pager = view(R.id.viewPager2);
        type(phone);
        waitForScreen(R.id.validacionFragment);
        // The number reaches the validation screen as the tempTelefono argument and appears in its
        // prompt.
        assertEquals(phone, fragment().getArguments().getString("tempTelefono"));
        assertEquals("Introduce el código que hemos enviado por SMS al " + phone, text(R.id.phoneValidation));
        // The slider stops with its screen
        int page = pager.getCurrentItem();
        idle(9000);
        assertEquals(page, pager.getCurrentItem());
    }

    @Test
    public void testNumberCodeStoresThePhoneAndOpensTheProfile() {
        start();
        type("600000001");
        waitForScreen(R.id.validacionFragment);
        // This code is accepted for this test number, so the phone is stored in the preferences
        // and on the Manager user, and the profile screen follows.
        code("2019");
        waitForScreen(R.id.registroDireccionesFragment);
        assertEquals("600000001", prefs().getString("phone", ""));
        assertEquals("600000001", Manager.getManager().user.phone);
        // The phone number is not sent to the analytics
        assertFalse(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().noneMatch(log -> log.msg.contains("600000001")));
    }

    @Test
    public void wrongCodeShowsItsTextAndEachTestNumberHasItsCode() {
        start();
        type("600000003");
        waitForScreen(R.id.validacionFragment);
        // This code is refused for this number, so the error text shows and no phone is stored;
        // the next code, which belongs to this number, passes.
        code("2019");
        assertEquals(View.VISIBLE, view(R.id.wrongCode).getVisibility());
        assertEquals("El código no es correcto", text(R.id.wrongCode));
        assertEquals("", prefs().getString("phone", ""));
        code("2037");
        waitForScreen(R.id.registroDireccionesFragment);
        assertEquals("600000003", prefs().getString("phone", ""));
    }

    @Test
    public void smsIsResentAfterThirtySecondsAtMostThreeTimes() {
        // Each byte written to System.out still goes to the real stream and is also copied into
        // the log that sent counts.
        StringWriter log = new StringWriter();
        PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            start();
            type(phone);
            waitForScreen(R.id.validacionFragment);
            // The first SMS goes out on its own when the validation screen opens, and the button
            // then shows a countdown number.
            waitUntil(() -> sent(log) == 1);
            assertTrue(text(R.id.buttonReenviar).matches("\\d+"));
            // Pressing the button during the countdown sends nothing, so the count stays at 1.
            click(R.id.buttonReenviar);
            idle(1000);
            assertEquals(1, sent(log));
            // Each 30 s wait ends the countdown; the button then reads the resend text, and a
            // press sends SMS number n and restarts the countdown.
            for (int n = 2; n <= 3; n++) {
                idle(30000);
                assertEquals("Reenviar SMS", text(R.id.buttonReenviar));
                click(R.id.buttonReenviar);
                // The loop counter is copied into an effectively final local so that the lambda
                // can read it.
                int expected = n;
                waitUntil(() -> sent(log) == expected);
                assertTrue(text(R.id.buttonReenviar).matches("\\d+"));
            }
            // After three sends, a fourth press only shows the limit text, and the count stays at
            // 3.
            idle(30000);
            click(R.id.buttonReenviar);
            assertEquals("Máximo de envíos alcanzado", text(R.id.buttonReenviar));
            idle(1000);
            assertEquals(3, sent(log));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void threeTriesLockTheButtonForTwelveHours() {
        start();
        // Three submissions, with the toolbar button going back to register between them, set the
        // overload time in the preferences.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                clickToolbarButton();
                waitForScreen(R.id.registerFragment);
            }
            type(phone);
            waitForScreen(R.id.validacionFragment);
        }
        String overload = prefs().getString("overload", "");
        assertFalse(overload.isEmpty());
        // A new start within the 12 hours: the button is dead
        Manager.getManager().reset();
        start();
        type(phone);
        assertEquals(R.id.registerFragment, screen());
        // 13 hours later the lock is cleared
        prefs().edit().putString("overload", "" + (Long.parseLong(overload) - 13 * 3600 * 1000L)).commit();
        Manager.getManager().reset();
        start();
        assertEquals("", prefs().getString("overload", null));
        type(phone);
        waitForScreen(R.id.validacionFragment);
    }

    /**
     * The phone goes into the field with id nombre on this screen, and buttonPromotion submits it.
     */
    private void type(String number) {
        ((TextInputLayout) view(R.id.nombre)).getEditText().setText(number);
        click(R.id.buttonPromotion);
    }

    /**
     * Puts one character of digits into each of the four boxes, so digits needs at least four
     * characters or substring throws.
     */
    private void code(String digits) {
        int[] boxes = {R.id.textInput_1, R.id.textInput_2, R.id.textInput_3, R.id.textInput_4};
        for (int i = 0; i < 4; i++) ((TextInputLayout) view(boxes[i])).getEditText().setText(digits.substring(i, i + 1));
        idle(100);
    }

    /**
     * Returns the index of the single dot drawn with image alpha 150, -1 if there is none and -2
     * if there are several, so a wrong count fails the equality checks.
     */
    private int activeDot() {
        LinearLayout dots = view(R.id.dotsContainer);
        int active = -1;
        for (int i = 0; i < dots.getChildCount(); i++)
            if (((ImageView) dots.getChildAt(i)).getImageAlpha() == 150) active = active == -1 ? i : -2;
        return active;
    }

    private static String slideText(ViewPager2 pager, int page) {
        // The RecyclerView is the first child of ViewPager2; findViewHolderForAdapterPosition
        // returns null for a page that is not laid out.
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return ((TextView) list.findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.slider_description)).getText().toString();
    }

    private static int sent(StringWriter log) {
        // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences even when the text ends with the phrase.
        return log.toString().split("Mensaje enviado", -1).length - 1;
    }
}
