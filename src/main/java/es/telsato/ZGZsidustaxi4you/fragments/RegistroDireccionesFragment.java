package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;

/**
 * Profile form for name, email, consent checkboxes and the home, work and favourite addresses. It
 * passes its whole state through navigation arguments so that the address pickers can return to it
 * without losing edits.
 */
public class RegistroDireccionesFragment extends Fragment
{
    private TextInputLayout nombreInput, emailInput, casaInput, workInput, favInput;
    private CheckBox acepta, acepta2;
    private Button aceptarButton;
    private ImageButton map_house, map_work, map_fav;
    private ImageView house_icon, work_icon, fav_icon;
    private Context contexto;
    private FrameLayout errorWindow;
    private LinearLayout errorList;
    private Button modificarButton;
    private TextView aviso;
    private ColorStateList defaultHintColor;

    // The addresses
    private UserAddresses userAddresses = new UserAddresses();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for preferences access and for building error TextViews.
        contexto = context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registro_direcciones_v2, container, false);

        // Recupera objetos del fragment
        TextView privacityText = v.findViewById(R.id.textview_first);
        nombreInput = v.findViewById(R.id.nombre);
        emailInput = v.findViewById(R.id.email);
        casaInput = v.findViewById(R.id.direccionCasa);
        workInput = v.findViewById(R.id.direccionTrabajo);
        favInput = v.findViewById(R.id.direccionFavorita);
        acepta = v.findViewById(R.id.acepta);
        acepta2 = v.findViewById(R.id.acepta2);
        aceptarButton = v.findViewById(R.id.acceptButton);
        map_house = v.findViewById(R.id.map_house);
        map_work = v.findViewById(R.id.map_work);
        map_fav = v.findViewById(R.id.map_fav);
        house_icon = v.findViewById(R.id.house_icon);
        work_icon = v.findViewById(R.id.work_icon);
        fav_icon = v.findViewById(R.id.fav_icon);
        errorWindow = v.findViewById(R.id.ErrorWindow);
        errorList = v.findViewById(R.id.errorList);
        modificarButton = v.findViewById(R.id.botonModificar);
        aviso = v.findViewById(R.id.aviso);

        aviso.setVisibility(View.GONE);

        // Titulo de la toolbar
        Manager.getManager().toolbar.show(getString(R.string.Profile_NavbarTitle));

        // Configuramos los botones de campos
        map_house.setOnClickListener(view -> pickDireccion("home", true));
        map_work.setOnClickListener(view -> pickDireccion("work", true));
        map_fav.setOnClickListener(view -> pickDireccion("fav", true));

        // Nav back listener, si se necesita
        // Si el nombre está vacio, no se puede volver atras, pues no hay nada cargado
        // Si hay nombre, se puede volver atras
        if (!Manager.getManager().user.name.isEmpty())
        {
            Manager.getManager().toolbar.getToolbar()
                    .setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
            Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener((View view) -> { navBack(); });
        }

        // Colocar enlace a "politica de privacidad" dentro del texto
        Spannable privatePolicySpan = new SpannableString(
                getString(R.string.Profile_PrivacityText) + " " + getString(R.string.Profile_PrivacityLink)
        );

        // Start of the first occurrence of the link text. The three spans run from there to the
        // end of the string, where the link text was appended.
        int bindLinkStart =
                privatePolicySpan.toString().indexOf(getString(R.string.Profile_PrivacityLink));
        privatePolicySpan.setSpan(
                new UnderlineSpan(), bindLinkStart, privatePolicySpan.length(), 0
        );
        privatePolicySpan.setSpan(
                new StyleSpan(Typeface.BOLD), bindLinkStart, privatePolicySpan.length(), 0
        );
        privatePolicySpan.setSpan(
                new ForegroundColorSpan(Color.parseColor("#00AAFF")),
                bindLinkStart,
                privatePolicySpan.length(),
                0
        );

        privacityText.setText(privatePolicySpan, TextView.BufferType.SPANNABLE);

        privacityText.setOnClickListener(view -> {
            Uri webpage;

            if (Manager.getManager().central.privatePolicyUrl.isEmpty()) {
                webpage = Uri.parse("");
            }
            else {
                String prepend = "";
                // The check is case-sensitive, so ".PDF" is opened directly.
                if (Manager.getManager().central.privatePolicyUrl.endsWith(".pdf")) {
                    // PDF files are opened through the Google Docs viewer
                    prepend = "https://docs.google.com/viewer?url=";
                }

                webpage = Uri.parse(prepend + Manager.getManager().central.privatePolicyUrl);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

            // No address, or no app to show it, leaves the form as it is.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        // Acción al aceptar
        aceptarButton.setOnClickListener(view -> {

            // Comprobamos que los campos del formulario son validos. Si no lo son, saltarán los errores
            if (checkValidity(true))
            {
                // Si son validos, guardamos los datos
                GuardarDatos();

                Bundle args = new Bundle();

                // If coming from drawer, pass that info on to final page
                if (getArguments() != null && getArguments().containsKey("fromDrawer") &&
                        getArguments().getBoolean("fromDrawer", false)) {
                    args.putBoolean("drawer", true);
                }

                NavHostFragment.findNavController(this).navigate(
                        R.id.action_registroDireccionesFragment_to_direccionesFragment,
                        args
                );
            }
        });

        // Acción al aceptar en la ventana de error
        modificarButton.setOnClickListener(view -> {
            errorWindow.setVisibility(View.GONE);
        });
        
        // Handle changes in the fields to check validity when filling
        setRequiredFieldListener(nombreInput); // name shorter than 3 characters disables the accept button
        setRequiredFieldListener(emailInput); // refreshes the accept button on email changes
        acepta2.setOnCheckedChangeListener((buttonView, isChecked) -> { checkValidity(); }); // acepta2 not checked disables the accept button

        setClearFieldButton(casaInput, "home");
        setClearFieldButton(workInput, "work");
        setClearFieldButton(favInput, "fav");

        // Ocultar ventana de error
        errorWindow.setVisibility(View.GONE);

        // Cargamos los campos
        CargarCampos();
        // Must run after CargarCampos. The hint colour of each address field depends on whether
        // its text is empty at this point.
        setLayoutColors();

        return v;
    }

    private void refreshTextInput(TextInputLayout input, String text)
    {
        input.getEditText().setText(text);
        // The end icon is the clear button, so it only appears when there is something to clear.
        input.setEndIconVisible(!text.isEmpty());
    }

    /**
     * With hint true (address fields), the hint colour follows the field's content and the end
     * icon is tinted. Without it, only stroke and hint colours are set.
     */
    private void changeTextInputColor(TextInputLayout input, ColorStateList color, boolean hint)
    {
        input.setBoxStrokeColorStateList(color);
        input.setHintTextColor(color);

        // Reset the cursor drawable of the field
        input.getEditText().setTextCursorDrawable(null);

        if (hint)
        {
            // If the input is empty, the hint keeps the default color
            // Otherwise, it takes the secondary color
            input.setDefaultHintTextColor(input.getEditText().length() == 0 ?
                    defaultHintColor :
                    Manager.getManager().colors.getSecondaryColorList());

            // Finally, the end icon takes the color
            input.setEndIconTintList(Manager.getManager().colors.getSecondaryColorList());
        }
    }

    private void changeTextInputColor(TextInputLayout input, ColorStateList color)
    {
        changeTextInputColor(input, color, false);
    }

    private void setRequiredFieldListener(TextInputLayout input)
    {
        input.getEditText().addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                checkValidity();
            }
        });
    }

    private void setClearFieldButton(TextInputLayout input, String tag)
    {
        // An unknown tag resets no address but still empties the field.
        input.setEndIconOnClickListener((v) -> {
            switch (tag)
            {
                case "home":
                    userAddresses.houseAddress.reset();
                    break;
                case "work":
                    userAddresses.workAddress.reset();
                    break;
                case "fav":
                    userAddresses.favouriteAddress.reset();
                    break;

            }

            refreshTextInput(input, "");

            // The field is now empty, so the hint goes back to its default colour, as in
            // changeTextInputColor.
            input.setDefaultHintTextColor(defaultHintColor);
        });
    }

    private void setLayoutColors()
    {
        // Captured before any colour change, so it holds the layout's original hint colour. The
        // clear buttons reuse it later.
        defaultHintColor = emailInput.getDefaultHintTextColor();

        changeTextInputColor(nombreInput,
                Manager.getManager().colors.getDisabledColorList());
        changeTextInputColor(emailInput,
                Manager.getManager().colors.getDisabledColorList());

        changeTextInputColor(casaInput,
                Manager.getManager().colors.getSecondaryColorList(), true);
        changeTextInputColor(workInput,
                Manager.getManager().colors.getSecondaryColorList(), true);
        changeTextInputColor(favInput,
                Manager.getManager().colors.getSecondaryColorList(), true);

        acepta.setButtonTintList(Manager.getManager().colors.getDisabledColorList());
        acepta2.setButtonTintList(Manager.getManager().colors.getDisabledColorList());

        // Set the colors for the buttons and fields
        map_house.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());
        map_work.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());
        map_fav.setBackgroundTintList(Manager.getManager().colors.getSecondaryColorList());

        house_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
        work_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
        fav_icon.setImageTintList(Manager.getManager().colors.getSecondaryColorList());

        modificarButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
    }

    /**
     * Shared by the toolbar arrow and the system back button. An open error window is closed
     * first, before any navigation.
     */
    private void navBack()
    {
        // If the error window is showing, this is hidden.
        if (errorWindow.getVisibility() == View.VISIBLE) {
            errorWindow.setVisibility(View.GONE);
        }
        // If no name, there isn't anything to go back to, so the manager is reset and the activity closed
        else if (Manager.getManager().user.name.isEmpty()) {
            Manager.getManager().reset();
            getActivity().finish();
        }
        // Otherwise, navigate to the addresses fragment
        else
        {
            // Create a new bundle for the arguments
            Bundle arguments = new Bundle();
            arguments.putBoolean("drawer", true);

            // Go to the addresses fragment
            NavHostFragment.findNavController(this).navigate(
                    R.id.action_registroDireccionesFragment_to_direccionesFragment, arguments);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Handle back press
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        navBack();
                    }
                });

        // Add onClick listeners for the address input fields
        casaInput.getEditText().setOnClickListener((v) -> {
            pickDireccion("home");
        });

        workInput.getEditText().setOnClickListener((v) -> {
            pickDireccion("work");
        });

        favInput.getEditText().setOnClickListener((v) -> {
            pickDireccion("fav");
        });
    }

    // Al clickar en aceptar, guardamos los datos en preferencias y los trasladamos al manager
    private void GuardarDatos()
    {
        Gson gson = new Gson();

        // Guardar en preferencias
        contexto.getSharedPreferences("preferences", 0).edit()
                .putString("nombre", nombreInput.getEditText().getText().toString().trim())
                .commit();
        contexto.getSharedPreferences("preferences", 0).edit()
                .putString("email", emailInput.getEditText().getText().toString().trim())
                .commit();
        contexto.getSharedPreferences("preferences", 0).edit()
                .putBoolean("aceptaEnvioEmail", acepta.isChecked())
                .commit();
        contexto.getSharedPreferences("preferences", 0).edit()
                .putBoolean("aceptaTerminos", acepta2.isChecked())
                .commit();
        // Addresses in JSON
        if (userAddresses != null)
        {
            contexto.getSharedPreferences("preferences", 0).edit()
                    .putString("userAddresses", gson.toJson(userAddresses))
                    .commit();
        }

        // Refrescar valores al manager
        RefrescarManager();
    }

    private void RefrescarManager()
    {
        // User initial information
        Manager.getManager().user.name = nombreInput.getEditText().getText().toString().trim();
        Manager.getManager().user.email = emailInput.getEditText().getText().toString().trim();
        Manager.getManager().user.shareEmail = acepta.isChecked();
        Manager.getManager().user.acceptTerms = acepta2.isChecked();

        // Refresh user address
        if (userAddresses != null)
            Manager.getManager().user.userAddresses = userAddresses;
    }

    private void CargarCampos()
    {
        // Gets if they exist
        nombreInput.getEditText().setText((getArguments()!=null) && (getArguments().containsKey("name")) ? getArguments().getString("name") : Manager.getManager().user.name);
        emailInput.getEditText().setText((getArguments()!=null) && (getArguments().containsKey("email")) ? getArguments().getString("email") : Manager.getManager().user.email);
        acepta.setChecked((getArguments()!=null) && (getArguments().containsKey("accept")) ? getArguments().getBoolean("accept") : Manager.getManager().user.shareEmail);
        acepta2.setChecked((getArguments()!=null) && (getArguments().containsKey("acceptTerms")) ? getArguments().getBoolean("acceptTerms") : Manager.getManager().user.acceptTerms);

        // For address, we take it from the fragment arguments, if any, or else a copy of the manager's
        Gson gson = new Gson();
        // If "address" holds the JSON "null", Gson returns null. The null checks below and in the
        // save path then leave the fields and the stored addresses untouched.
        userAddresses = (getArguments()!=null) && (getArguments().containsKey("address")) ?
                gson.fromJson(getArguments().getString("address"), UserAddresses.class) : new UserAddresses(Manager.getManager().user.userAddresses);

        // Refresh the textInputLayouts
        if (userAddresses != null)
        {
            // Updates are done on the EditText of the TextInputLayout
            refreshTextInput(casaInput, userAddresses.houseAddress.shortAddress +
                    (userAddresses.houseAddress.number.isEmpty() ? "" : ", " + userAddresses.houseAddress.number));
            refreshTextInput(workInput, userAddresses.workAddress.shortAddress +
                    (userAddresses.workAddress.number.isEmpty() ? "" : ", " + userAddresses.workAddress.number));
            refreshTextInput(favInput, userAddresses.favouriteAddress.shortAddress +
                    (userAddresses.favouriteAddress.number.isEmpty() ? "" : ", " + userAddresses.favouriteAddress.number));
        }

        // Check validity
        checkValidity();
    }

    // Función para hacer la transición al seleccionar una dirección
    private void pickDireccion(String tag)
    {
        pickDireccion(tag, false);
    }

    /**
     * Sends the full form state along with the address being edited ("tag"). CargarCampos restores
     * it from these keys when this fragment is shown again.
     */
    private void pickDireccion(String tag, boolean pickOnMap)
    {
        Bundle arguments = new Bundle();

        // Guardamos en un bundle el valor de lo modificado
        Gson gson = new Gson();
        arguments.putString("tag", tag);
        arguments.putString("address", gson.toJson(userAddresses));
        arguments.putString("name", nombreInput.getEditText().getText().toString());
        arguments.putString("email", emailInput.getEditText().getText().toString());
        arguments.putBoolean("accept", acepta.isChecked());
        arguments.putBoolean("acceptTerms", acepta2.isChecked());

        int resource = pickOnMap ? R.id.action_registroDireccionesFragment_to_direccionMapaFragment :
                R.id.action_registroDireccionesFragment_to_direccionFragment;

        NavHostFragment.findNavController(this).navigate(resource, arguments);
    }

    // Se comprueba el contenido de los campos
    private boolean checkValidity(boolean throwErrors)
    {
        // The name counts after trimming, so "  ab " (2 chars) is invalid. Only acepta2 is
        // required; acepta is optional.
        boolean valid = nombreInput.getEditText().getText().toString().trim().length() >= 3 &&
                acepta2.isChecked();

        if (!valid && throwErrors)
        {
            // Before showing the window, populate it with the missing fields
            errorList.removeAllViews();

            if (nombreInput.getEditText().getText().toString().trim().length() < 3)
                createErrorText(getString(R.string.ProfileModal_Name));

            if (!acepta2.isChecked())
                createErrorText(getString(R.string.ProfileModal_Privacity));

            errorWindow.setVisibility(View.VISIBLE);
        }

        // Validating the button
        aceptarButton.setBackgroundTintList(valid ?
                Manager.getManager().colors.getMainColorList() :
                Manager.getManager().colors.getDisabledColorList());

        return valid;
    }

    // Call with false
    private boolean checkValidity()
    {
        return checkValidity(false);
    }

    private void createErrorText(String text)
    {
        // New LayoutParams to be used
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Margins are in pixels, not dp.
        newParams.setMargins(10, 20, 0, 0);

        // Create a TextView to hold text
        TextView newElement = new TextView(contexto);
        newElement.setLayoutParams(newParams);
        // Each missing item is shown as a bullet line.
        newElement.setText("\u2022  " + text);

        // Add the TextView to the list
        errorList.addView(newElement);
    }
}
