/*
 * Verifies a phone number with an SMS code: when the view is built it reads the phone from the
 * arguments, makes a four-digit code and sends it, then four single-character boxes collect the
 * user's digits and re-check the joined text on each change. A match saves the phone to shared
 * preferences and onto the shared user, then asks SidusHelper for the user's services. The result
 * comes back through refreshAppServices, which stores the lists and moves on to the address
 * screen. A 30-second countdown gates the resend button, and a send counter kept on the Manager
 * caps sends across visits to this screen.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registered as the listener in GetAppServices, so the services result arrives in
 * refreshAppServices.
 */
public class ValidacionFragment extends Fragment implements SidusHelper.SyncAppServicesListener {

    private Context contexto;
    private FirebaseAnalytics mFirebaseAnalytics;

    private String codigoUsuario = "0000";
    /**
     * Expected code as text, set once in onCreateView; every resend sends this same value, so an
     * earlier SMS stays valid.
     */
    private String codigoValido = "";
    private String tempTelefono = "";

    private TextView textValidation, wrongCodeText;
    private Button botonReenviar;
    /**
     * Starts false and becomes true only when a countdown finishes, so a click before then does
     * nothing.
     */
    private boolean puedeReenviar;

    /**
     * Set once a match has started the services request, so further matching edits do not save,
     * log or request again.
     */
    private boolean checking = false;

    /**
     * The four boxes in screen order; a box's index here is the position used for moving focus
     * forward and back.
     */
    ArrayList<TextInputLayout> textInputs = new ArrayList<>();

    private CountDownTimer resendTimer = null;
    /**
     * Shared by goBack, goToError and refreshAppServices so that only the first navigation from
     * this view runs.
     */
    private boolean navigated = false;

    public ValidacionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_validacion_v2, container, false);
        // A view made again starts with its own code boxes, and may check and navigate again.
        textInputs.clear();
        checking = false;
        navigated = false;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(contexto);

        textValidation = v.findViewById(R.id.phoneValidation);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();

        Manager.getManager().toolbar.setTitle( getString(R.string.SMS_NavbarTitle));

        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));

        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(view -> goBack());

        // Without a non-empty phone there is nothing to verify, so the user returns to
        // registration with a toast.
        if(getArguments() != null && !getArguments().getString("tempTelefono").isEmpty()){
            tempTelefono = getArguments().getString("tempTelefono");
            textValidation.setText(textValidation.getText() + tempTelefono);

            try{
                // Generar el código de validación
                if(!tempTelefono.equals("600000001") && !tempTelefono.equals("600000002") && !tempTelefono.equals("600000003")){
                    // nextInt(9000) gives 0 to 8999, so the code runs from 1000 to 9999 and always
                    // has four digits, one per box.
                    codigoValido = "" + (1000 + new SecureRandom().nextInt(9000));
                    // smsRetries is read before onViewCreated increments it, so the exceeded text
                    // is sent when this is the third or a later send.
                    SidusHelper.SendSMS(contexto, tempTelefono, Integer.parseInt(codigoValido), Manager.getManager().central.companyName, Manager.getManager().smsRetries >= 2 ? contexto.getString(R.string.SMS_Exceeded) : contexto.getString(R.string.SMS_Message));
                }else{
                    // Números de prueba: código a partir del teléfono
                    int num8 = Integer.parseInt(tempTelefono.substring(3,4));
                    int num2 = Integer.parseInt(tempTelefono.substring(8,9));
                    // Example: for 600000002, num8 is the digit at index 3 (0) and num2 the digit
                    // at index 8 (2), giving (20 + 0) * 100 + 18 + 10 = 2028; no SMS is sent for
                    // these phones.
                    codigoValido = "" + ( (20 + (num8 * 8)) * 100 + 9 * num2 + 10 );
                }
            }catch (Exception ex){
                // A failed parse or send leaves no usable code, so the screen is left with an
                // error toast.
                goBack(getString(R.string.SMS_CodeError));
            }
        }else{
            goBack(getString(R.string.SMS_PhoneError));
        }

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textInputs.add(view.findViewById(R.id.textInput_1));
        textInputs.add(view.findViewById(R.id.textInput_2));
        textInputs.add(view.findViewById(R.id.textInput_3));
        textInputs.add(view.findViewById(R.id.textInput_4));

        textInputs.get(0).requestFocus();

        wrongCodeText = view.findViewById(R.id.wrongCode);
        // resend button
        botonReenviar = view.findViewById(R.id.buttonReenviar);
        botonReenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        botonReenviar.setTextColor(Manager.getManager().colors.getText2ColorList());

        // With three or more sends already made, no countdown starts, so puedeReenviar stays false
        // and the button never accepts clicks.
        if(Manager.getManager().smsRetries >= 3){
            botonReenviar.setText( getString(R.string.SMS_ButtonMax) );
            botonReenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            botonReenviar.setTextColor(Manager.getManager().colors.getText2ColorList());
        }else{
            // Opening the screen counts as one send; when it is the third, the current time in
            // milliseconds is saved under overload.
            Manager.getManager().smsRetries++;
            if(Manager.getManager().smsRetries >= 3){
                contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("overload", "" + new Date().getTime()).commit();
                botonReenviar.setText(getString(R.string.SMS_ButtonMax));
                botonReenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
                botonReenviar.setTextColor(Manager.getManager().colors.getText2ColorList());
            }
            startCounter(botonReenviar);
        }

        botonReenviar.setOnClickListener(v -> {
            if(puedeReenviar){
                if(Manager.getManager().smsRetries >= 3){
                    botonReenviar.setText( getString(R.string.SMS_ButtonMax) );
                    botonReenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
                    botonReenviar.setTextColor(Manager.getManager().colors.getText2ColorList());
                }else{
                    // The counter is raised before sending, so the third send carries the exceeded
                    // text; the countdown starts first so the button is disabled at once.
                    Manager.getManager().smsRetries++;
                    startCounter(botonReenviar);
                    SidusHelper.SendSMS(contexto, tempTelefono, Integer.parseInt(codigoValido), Manager.getManager().central.companyName, contexto.getString(Manager.getManager().smsRetries >= 3 ? R.string.SMS_Exceeded : R.string.SMS_Message));
                }
            }
        });

        InputMethodManager inputMethodManager = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.showSoftInput(textInputs.get(0), InputMethodManager.SHOW_IMPLICIT);

        // Each box gets its watcher and key listener bound to its own index; indexOf finds it
        // because the four entries are distinct views.
        textInputs.forEach(x -> {
            changeFocusAndGetCode(textInputs.indexOf(x));
            x.setBoxStrokeColorStateList(Manager.getManager().colors.getSecondaryColorList());

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so its ticks and the getString in onFinish do not run after the
        // fragment is gone.
        if(resendTimer != null){
            resendTimer.cancel();
        }
    }

    private void startCounter(Button boton){
        // Runs 30 seconds with a tick each second; the button shows whole seconds left, so 29999
        // ms shows 29, until onFinish turns it back into the resend button.
        this.resendTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                boton.setText("" + millisUntilFinished / 1000);
                ValidacionFragment.this.botonReenviar.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
                ValidacionFragment.this.botonReenviar.setTextColor(Manager.getManager().colors.getText2ColorList());
                ValidacionFragment.this.puedeReenviar = false;

            }

            @Override
            public void onFinish() {
                boton.setText(getString(R.string.SMS_Button));
                ValidacionFragment.this.botonReenviar.setBackgroundTintList(Manager.getManager().colors.getText2ColorList());
                ValidacionFragment.this.botonReenviar.setTextColor(Manager.getManager().colors.getMainColorList());
                ValidacionFragment.this.puedeReenviar = true;
            }
        }.start();
    }

    private void checkCode(){
        // Held in an AtomicReference because the lambda below cannot reassign a local string.
        AtomicReference<String> codigo = new AtomicReference<>("");

        textInputs.forEach(x -> codigo.updateAndGet(v -> v + x.getEditText().getText()));

        // codigoValido is used as the pattern; being only digits, it matches just the identical
        // four-character string.
        if(codigo.toString().matches(this.codigoValido)){
            if(!checking){
                // commit writes the phone synchronously before the services request starts.
                contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putString("phone",tempTelefono).commit();

                checking = true;

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Numeros ValidacionFragment");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Manager.getManager().user.phone = tempTelefono;
                SidusHelper.GetAppServices(contexto, tempTelefono, this);
            }
            
        }else if(codigo.toString().length() == 4){
            wrongCodeText.setVisibility(View.VISIBLE);
        }
    }

    private void changeFocusAndGetCode(int posicion){
        textInputs.get(posicion).getEditText().addTextChangedListener(new TextWatcher() {
            // Text of this box before each change, used below to strip the old digit.
            String before = "";
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                before = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // i2 is the count of characters added; zero means a deletion, which must not move
                // focus forward.
                if(i2 == 0){ // backspace
                    return;
                }

                // The last box has no next box, so focus stays there.
                if(posicion < textInputs.size() - 1){ // if you still have boxes
                    textInputs.get(posicion + 1).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // A box that already held a digit now holds two; removing the old text keeps the
                // new one, so before 3 and typed 7 gives 37 and then 7. The watcher is detached so
                // its own setText does not run this method again.
                if(editable.toString().length() > 1){
                    textInputs.get(posicion).getEditText().removeTextChangedListener(this);
                    textInputs.get(posicion).getEditText().setText(editable.toString().replaceFirst(before,""));
                    textInputs.get(posicion).getEditText().addTextChangedListener(this);
                }

                // Every change re-checks the whole code, so the match is found as soon as the last
                // box is filled.
                checkCode();
            }
        });

        // Handles hardware key presses on this box; only key-down events are acted on and
        // consumed.
        textInputs.get(posicion).getEditText().setOnKeyListener((view, keyCode, keyEvent) -> {

            if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                // Delete clears this box if it has a digit; an empty box moves focus back one and
                // clears that box, except at the first box.
                if(keyCode == KeyEvent.KEYCODE_DEL){
                    System.out.println(keyCode);
                    if(!textInputs.get(posicion).getEditText().getText().toString().matches("")) { // if already have a number in this box
                        textInputs.get(posicion).getEditText().getText().clear();
                    }else{ // if not, try change the focus
                        if(posicion > 0) { // if you aren't at the start of the process
                            textInputs.get(posicion - 1).requestFocus();
                            textInputs.get(posicion - 1).getEditText().setText("");
                        }
                    }

                    // Any deletion hides the wrong-code message so the user can retype.
                    if(wrongCodeText.getVisibility() == View.VISIBLE){
                        wrongCodeText.setVisibility(View.INVISIBLE);
                    }
                }else if(keyCode == KeyEvent.KEYCODE_BACK){
                    goBack();
                }else if(keyCode == KeyEvent.KEYCODE_ENTER){

                }else{
                    // Any other key writes its number character into this box, replacing its
                    // content; the watcher also fires on this setText.
                    textInputs.get(posicion).getEditText().setText(keyEvent.getNumber() + "");
                    checkCode();
                }
                return true;
            }
            // Key-up events are not consumed, so they go on to the default handling.
            return false;
        });
    }

    private void goBack(String mensaje){
        // An empty message, as from the no-argument goBack, skips the toast and only navigates.
        if(!mensaje.isEmpty()){
            Toast.makeText(contexto, mensaje, Toast.LENGTH_SHORT).show();
        }
        if(!navigated){
            navigated = true;
            NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_registerFragment);
        }
    }


    private void goBack(){
        goBack("");
    }

    /**
     * Passes texto and reintentar to the error screen; nothing happens if this view has already
     * navigated.
     */
    private void goToError(String texto, boolean reintentar){
        Bundle bundle = new Bundle();
        bundle.putString("texto", texto);
        bundle.putBoolean("reintentar", reintentar);
        if(!navigated){
            navigated = true;
            NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_errorFragment, bundle);
        }

    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity service) {
        // A null result is taken as a failed request and leads to the error screen with retry
        // allowed.
        if(service != null){
            Gson gson = new Gson();
            System.out.println(gson.toJson(service));

            // Only non-empty lists replace the user's stored ones, so a missing or empty list
            // leaves the earlier value.
            if(service.expedientList != null && service.expedientList.size() > 0){
                Manager.getManager().user.immediateServices = service.expedientList;
            }

            if(service.servedExpedientList != null && service.servedExpedientList.size() > 0){
                Manager.getManager().user.servedServices = service.servedExpedientList;
            }

            if(service.programmedExpedientList != null && service.programmedExpedientList.size() > 0){
                Manager.getManager().user.programmedServices = service.programmedExpedientList;
            }

            if(!navigated){
                navigated = true;
                NavHostFragment.findNavController(this).navigate(R.id.action_validacionFragment_to_registroDireccionesFragment);
                // Clears the guard so this instance can send a request again after the navigation.
                checking = false;
            }
        }else{
            goToError(getString(R.string.ErrorConnection_Code), true);
        }
    }
}
