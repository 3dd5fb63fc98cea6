package es.telsato.ZGZsidustaxi4you;

import static org.junit.Assert.*;

import android.widget.EditText;
import com.google.android.material.textfield.TextInputLayout;
import org.junit.Test;

public class ExploreTest extends AppTest {
    @Test
    public void walk() {
        grantPermissions();
        assertEquals(R.id.registerFragment, start());
        ((TextInputLayout) view(R.id.nombre)).getEditText().setText("600000001");
        click(R.id.buttonPromotion);
        waitForScreen(R.id.validacionFragment);
        System.out.println("VALIDATION " + text(R.id.phoneValidation));
        int[] boxes = {R.id.textInput_1, R.id.textInput_2, R.id.textInput_3, R.id.textInput_4};
        String code = "2019";
        for (int i = 0; i < 4; i++) ((TextInputLayout) view(boxes[i])).getEditText().setText(code.substring(i, i + 1));
        waitForScreen(R.id.registroDireccionesFragment);
        ((TextInputLayout) view(R.id.nombre)).getEditText().setText("Ana");
        ((android.widget.CheckBox) view(R.id.acepta2)).setChecked(true);
        click(R.id.acceptButton);
        waitForScreen(R.id.direccionesFragment);
        System.out.println("HUB reached");
        click(R.id.origen);
        waitForScreen(R.id.direccionFragment);
        ((TextInputLayout) view(R.id.direccionIL)).getEditText().setText("Coso 15");
        waitUntil(() -> ((android.widget.LinearLayout) view(R.id.layoutDirecciones)).getChildCount() > 0 && ((android.widget.TextView) ((android.widget.LinearLayout) view(R.id.layoutDirecciones)).getChildAt(0).findViewById(R.id.text)).getText().toString().contains("Coso"));
        android.widget.LinearLayout list = view(R.id.layoutDirecciones);
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("ROW " + ((android.widget.TextView) list.getChildAt(i).findViewById(R.id.text)).getText());
        list.getChildAt(list.getChildCount() - 1).performClick();
        idle(1000);
        click(R.id.acceptButton);
        waitForScreen(R.id.direccionesFragment);
        System.out.println("ORIGIN " + Manager.getManager().origenAddress.address);
        click(R.id.destinoMapa);
        waitForScreen(R.id.direccionMapaFragment);
        waitUntil(() -> !((TextInputLayout) view(R.id.DireccionOrigen)).getEditText().getText().toString().startsWith(activity.getString(R.string.Map_Loading)));
        System.out.println("MAP " + ((TextInputLayout) view(R.id.DireccionOrigen)).getEditText().getText());
        click(R.id.acceptButton);
        waitForScreen(R.id.direccionesFragment);
        System.out.println("DEST " + Manager.getManager().destinationAddress.address);
        click(R.id.pedirButton);
        waitForScreen(R.id.opcionesServicioFragment);
        idle(1000);
        System.out.println("PRICE " + text(R.id.Precio) + " / " + text(R.id.priceLabel));
        click(R.id.acceptButton);
        System.out.println("RESUMEN " + text(R.id.ConfirmacionPrecio));
        click(R.id.BotonConfirmar);
        waitForScreen(R.id.recorridoFragment);
        System.out.println("TRACKING");
        waitUntil(() -> view(R.id.valoracion).getVisibility() == android.view.View.VISIBLE);
        System.out.println("RATE " + text(R.id.Nombre) + " " + text(R.id.Coche));
        view(R.id.rate_no).performClick();
        waitForScreen(R.id.direccionesFragment);
        System.out.println("SERVED " + Manager.getManager().user.servedServices.size());
    }
}
