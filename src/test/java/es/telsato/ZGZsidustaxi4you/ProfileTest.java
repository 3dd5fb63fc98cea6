/*
 * Robolectric tests of the profile form that a user with a stored phone reaches on start. The
 * first test fills name, email, both consent boxes and the two addresses, then checks what is
 * saved to the shared preferences and to the Manager singleton. The second checks the validation
 * error window, the accept button tint and the privacy link. Both use the AppTest helpers (prefs,
 * start, view, click, idle, waitUntil, screen). Each test stores the phone before start, so the
 * app routes to the profile screen instead of registration.
 */
package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import org.junit.Test;

public class ProfileTest extends AppTest {

    /**
     * Unwraps the TextInputLayout with this id to its inner EditText, where the tests set and read
     * the text.
     */
    private TextView field(int id) {
        return ((TextInputLayout) view(id)).getEditText();
    }

    /**
     * Returns the text of the i-th row of the error list; rows are direct TextView children, so i
     * = 1 is the second listed error.
     */
    private String row(int i) {
        return ((TextView) ((LinearLayout) view(R.id.errorList)).getChildAt(i)).getText().toString();
    }

    // J5: a new user fills the profile, picks home by search and work on the map, saves: stored, hub opens
    @Test
    public void profileSaves() {
        // Storing the phone first makes start land on the profile screen rather than on
        // registration.
        prefs().edit().putString("phone", phone).commit();
        assertEquals(R.id.registroDireccionesFragment, start());
        // The padded name stays padded in the field but is stored trimmed, as the asserts further
        // down check.
        field(R.id.nombre).setText(" Ana María ");
        field(R.id.email).setText("ana@correo.es");
        ((CheckBox) view(R.id.acepta)).setChecked(true);
        ((CheckBox) view(R.id.acepta2)).setChecked(true);
        // Clicking the home field opens the address search screen; the short idle lets it appear
        // before typing.
        field(R.id.direccionCasa).performClick();
        idle(100);
        field(R.id.direccionIL).setText("Coso 15");
        LinearLayout rows = view(R.id.layoutDirecciones);
        // Search results arrive asynchronously, so the wait needs both a first row and the
        // expected long street text in it before that row is clicked.
        waitUntil(() -> rows.getChildCount() > 0 && ((TextView) rows.getChildAt(0).findViewById(R.id.text))
                .getText().toString().equals("Calle Coso, 15"));
        rows.getChildAt(0).performClick();
        // The longer idle lets the chosen address settle before accept takes the user back to the
        // form.
        idle(600);
        click(R.id.acceptButton);
        assertEquals(R.id.registroDireccionesFragment, screen());
        // The form shows the short street form, while the saved entity checked below keeps the
        // long one.
        assertEquals("C. Coso, 15", field(R.id.direccionCasa).getText().toString());
        assertEquals(" Ana María ", field(R.id.nombre).getText().toString());
        click(R.id.map_work);
        // The work address comes from the map screen, whose origin field fills on its own; the
        // wait is for that street text.
        waitUntil(() -> field(R.id.DireccionOrigen).getText().toString().equals("Paseo María Agustín, 1"));
        click(R.id.acceptButton);
        assertEquals("Ps. María Agustín, 1", field(R.id.direccionTrabajo).getText().toString());

        // The third accept saves the whole form and moves on to the hub.
        click(R.id.acceptButton);
        assertEquals(R.id.direccionesFragment, screen());
        assertEquals("Ana María", prefs().getString("nombre", ""));
        assertEquals("ana@correo.es", prefs().getString("email", ""));
        assertTrue(prefs().getBoolean("aceptaEnvioEmail", false) && prefs().getBoolean("aceptaTerminos", false));
        // Both addresses are stored together as one Gson JSON string under userAddresses, so it is
        // parsed back before its fields are compared.
        UserAddresses saved = new Gson().fromJson(prefs().getString("userAddresses", ""), UserAddresses.class);
        assertEquals("Calle Coso, 15", saved.houseAddress.address);
        assertEquals("Paseo María Agustín, 1", saved.workAddress.address);
        // The in-memory user on the Manager is updated too, not only the preferences.
        assertEquals("Ana María", Manager.getManager().user.name);
        assertEquals("Calle Coso, 15", Manager.getManager().user.userAddresses.houseAddress.address);
    }

    // J5 rules: short name (after trim) and unaccepted terms are listed; valid form gets the main colour;
    // back closes the error window; the privacy link opens the central's page
    @Test
    public void profileErrors() {
        prefs().edit().putString("phone", phone).commit();
        start();
        // Two letters padded with spaces are still too short after trimming, so padding cannot
        // satisfy the three-letter rule.
        field(R.id.nombre).setText("  ab  ");
        click(R.id.acceptButton);
        assertEquals(View.VISIBLE, view(R.id.ErrorWindow).getVisibility());
        // Errors are listed with the name first and the terms second; the first box is also
        // unchecked but adds no row, so only the second box is required.
        assertEquals("\u2022  El nombre debe tener al menos 3 letras", row(0));
        assertEquals("\u2022  Debes aceptar la política de privacidad", row(1));
        // While the form is invalid, the accept button carries this fixed tint rather than the
        // main colour list.
        assertEquals(0xFFAAAAAA, view(R.id.acceptButton).getBackgroundTintList().getDefaultColor());
        click(R.id.botonModificar);
        assertEquals(View.GONE, view(R.id.ErrorWindow).getVisibility());
        ((CheckBox) view(R.id.acepta2)).setChecked(true);
        click(R.id.acceptButton);
        // With the privacy box checked, only the name row is left, so the list is rebuilt on each
        // accept rather than appended to.
        assertEquals(1, ((LinearLayout) view(R.id.errorList)).getChildCount());
        // Back first closes the error window and keeps the user on the profile screen.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, view(R.id.ErrorWindow).getVisibility());
        assertEquals(R.id.registroDireccionesFragment, screen());
        field(R.id.nombre).setText("Ana");
        // A valid name alone switches the tint to the central's main colour list, without pressing
        // accept.
        assertEquals(Manager.getManager().colors.getMainColorList(), view(R.id.acceptButton).getBackgroundTintList());

        // The link opens an ACTION_VIEW intent whose data must be an https page ending in
        // privacy.html.
        click(R.id.textview_first);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().matches("https://.*/privacy\\.html"));
        // Without the central's privacy address nothing opens, and the form stays
        Manager.getManager().central.privatePolicyUrl = "";
        // With checkActivities(true), Robolectric throws when no activity resolves a started
        // intent, so this click must neither throw nor leave the form.
        shadowOf(app()).checkActivities(true);
        click(R.id.textview_first);
        assertEquals(R.id.registroDireccionesFragment, screen());
    }
}
