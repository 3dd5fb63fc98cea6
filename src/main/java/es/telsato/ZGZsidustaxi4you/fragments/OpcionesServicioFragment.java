/*
 * Builds the taxi request screen from the shared Manager state: the route, restriction switches
 * that add a supplement, an optional programmed date, the route price and the payment method.
 * Price requests go out through SidusHelper.GetRoutePrice and come back in refreshRoutePrice.
 * Accept fills a summary panel, and confirm calls askTaxi, either directly or after a TPVV payment
 * result. An immediate request first fetches the user's services; refreshAppServices then asks for
 * a taxi, keeps polling, or navigates, and getTaxi handles the booking reply. One main-thread
 * Handler runs both the 5-second polling runnable and the 15-minute price refresh, and flags such
 * as booking, redirigido, waitingService and canceled tie these callbacks together.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.maps.model.LatLng;
import com.redsys.tpvvinapplibrary.ErrorResponse;
import com.redsys.tpvvinapplibrary.IPaymentResult;
import com.redsys.tpvvinapplibrary.ResultResponse;
import com.redsys.tpvvinapplibrary.TPVV;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.entities.Restriction;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppTaxiEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusRoutePriceEntity;
import es.telsato.ZGZsidustaxi4you.tools.Rotate3dAnimation;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Each SidusHelper call below passes this fragment as its listener, so the results of price,
 * booking, cancel and service-list requests all come back to the overridden methods of this class.
 */
public class OpcionesServicioFragment extends Fragment implements SidusHelper.SyncRoutePriceListener, SidusHelper.SyncAppAskForTaxiListener,  SidusHelper.SyncAppServiceCancel, SidusHelper.SyncAppServicesListener {
    private FirebaseAnalytics mFirebaseAnalytics;
    private LinearLayout precio;
    private TextInputLayout programmedDateField;
    /**
     * Price, supplement and distance from the last route price, each written with "%.2f". An empty
     * string means no usable price. Before parsing, a comma is turned into a dot, because the
     * default locale may format with a comma.
     */
    private String precioConcertado = "";
    private String suplementoConcertado = "";
    private String distanciaConcertado = "";
    private TextView DistanciaTextView;
    private TextView ConfirmarProgramado;
    private TextView ConfirmacionComentario;
    private TextView ConfirmacionSinParadas;
    private TextView ConfirmacionRestricciones;
    private TextView ConfirmacionPrecio;
    private TextInputEditText precioTextEdit;
    private ConstraintLayout ventanaLoading;
    private ConstraintLayout ventanaConfirmar;
    private ConstraintLayout ventanaResumen;
    private EditText informacionConductorTextView;
    private TextView informacionConductor;
    private TextView loadingText;
    private TextView confirmationText;
    private TextView confirmationText2;
    private TextView confirmationTitle;
    private LinearLayout loadingPriceWindow;
    private Button confirmButton;
    private Button confirmarProgramadoButton;
    private Button modifyButton;
    private Button button;
    private Button boton_cancelar;
    private TextView origenTextEdit;
    private TextView destinoTextEdit;
    private TextView restriction_title;
    private TextView ip_text;
    private ImageView origen_icon;
    private ImageView ip_icon;
    private ImageView destino_icon;
    private ImageView logo_loading;
    private ImageView logo_loading2;
    private RadioGroup metodoPago;
    private View metodoPagoBar;
    private View confirmacionPrecioBar;
    private CircularProgressIndicator loadingSpinner;
    private CircularProgressIndicator loadingSpinnerPrice;
    private CircularProgressIndicator loadingSpinner2;
    private CheckBox programadoSwitch;
    private LinearLayout ip_layout;
    private LinearLayout restrictions;
    private LinearLayout programmed;
    private LinearLayout programmedLayout;
    private LinearLayout phonesList;
    private View separatorBar;
    private TableRow destino;
    private TableLayout addresses_table;
    private CardView restrictionsCard;
    private TextView priceLabel;
    /**
     * Copied from the last route price. Mode 1 is labelled as a fixed price, mode 2 as a maximum
     * price, and any other mode as an estimate. A nonzero mode makes supplement switches trigger a
     * new price request.
     */
    private int closedPriceMode = 0;
    /**
     * Sum of extraValue over the checked restrictions. It is sent to GetRoutePrice, so switching a
     * restriction changes the quoted price.
     */
    private int suplemento;
    private ArrayList<Restriction> restricciones = new ArrayList<>();
    /**
     * True from calculatingPrice until refreshRoutePrice answers. While it is true, the accept
     * button ignores clicks so a stale price cannot reach the summary.
     */
    private boolean recalculatingPrice = false;
    private View confirmarBar;
    /**
     * Suffix " - SUPLEMENTOS: " followed by the checked restrictions whose restrictionValue is 0.
     * It is appended to the comments sent with a request and copied into the new expedient.
     * parseComments cuts it off again.
     */
    String restriccionesNoExtraText = "";
    private Context contexto;
    private Calendar programmedDate;
    /**
     * Set just before each navigation away so that the several callbacks able to navigate do so at
     * most once.
     */
    private boolean redirigido;
    /**
     * Set once a programmed booking succeeds. From then on, both back and the message button lead
     * to the addresses screen.
     */
    private boolean forceDirecciones = false;
    /**
     * True while a request is in flight. goBack ignores back presses until a result resets it.
     */
    private boolean booking;
    /**
     * Stays true for the first 500 ms; startCounter clears it. The accept button does nothing
     * until then.
     */
    private boolean loading = true;
    private ArrayList<Switch> checkboxes = new ArrayList<>();
    private Handler searchingHandler;
    private Runnable searchingRunnable;
    private Runnable priceRefresher;
    private boolean inBackground = false;
    /**
     * A navigation that arrived while paused: an action id under "navigateTo" plus optional
     * arguments, replayed by onResume.
     */
    private Bundle navigateTo = null;
    /**
     * True once an immediate service is known for this screen. refreshAppServices then treats a
     * missing service as an error instead of asking for a new taxi.
     */
    private boolean waitingService = false;
    /**
     * Set after a successful cancel so that the next service list, possibly fetched before the
     * cancel, is ignored. Each poll run and askTaxi reset it.
     */
    private boolean canceled = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the callbacks, which use it for strings and SidusHelper calls.
        this.contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opciones_servicio_v2, container, false);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.contexto);

        informacionConductor = view.findViewById(R.id.informacion_conductor);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTextEdit = view.findViewById(R.id.destinoTextView);
        ip_text = view.findViewById(R.id.ip_text);
        restrictions = view.findViewById(R.id.restrictions);
        ip_layout = view.findViewById(R.id.ip_layout);
        programmed = view.findViewById(R.id.programmed);
        precioTextEdit = view.findViewById(R.id.Precio);
        DistanciaTextView = view.findViewById(R.id.Distancia);
        programadoSwitch = view.findViewById(R.id.Programado);
        programmedLayout = view.findViewById(R.id.programmed_layout);
        precio = view.findViewById(R.id.precioLayout);
        destino = view.findViewById(R.id.destino);
        programmedDateField = view.findViewById(R.id.date_time_open);
        button = view.findViewById(R.id.acceptButton);
        informacionConductorTextView = view.findViewById(R.id.InformacionConductor);
        ventanaResumen = view.findViewById(R.id.resumen);
        confirmButton = view.findViewById(R.id.BotonConfirmar);
        confirmarProgramadoButton = view.findViewById(R.id.confirmar);
        modifyButton = view.findViewById(R.id.BotonModificar);
        ConfirmarProgramado = view.findViewById(R.id.ConfirmacionProgramado);
        ConfirmacionComentario = view.findViewById(R.id.ConfirmacionComentario);
        ConfirmacionSinParadas = view.findViewById(R.id.ConfirmacionSinParadas);
        ConfirmacionRestricciones = view.findViewById(R.id.ConfirmacionRestricciones);
        ConfirmacionPrecio = view.findViewById(R.id.ConfirmacionPrecio);
        ventanaLoading = view.findViewById(R.id.loading);
        ventanaConfirmar = view.findViewById(R.id.confirmation);
        loadingSpinner = view.findViewById(R.id.LoadingSpinner);
        loadingSpinnerPrice = view.findViewById(R.id.LoadingSpinnerPrice);
        loadingSpinner2 = view.findViewById(R.id.LoadingSpinner2);
        loadingText = view.findViewById(R.id.LoadingText);
        confirmationText = view.findViewById(R.id.confirmationText);
        confirmationText2 = view.findViewById(R.id.confirmationText2);
        confirmationTitle = view.findViewById(R.id.confirmationTitle);
        loadingPriceWindow = view.findViewById(R.id.loadingPriceWindow);
        boton_cancelar = view.findViewById(R.id.boton_cancelar);
        origen_icon = view.findViewById(R.id.origen_icon);
        ip_icon = view.findViewById(R.id.ip_icon);
        destino_icon = view.findViewById(R.id.destino_icon);
        metodoPago = view.findViewById(R.id.MetodoPago);
        metodoPagoBar = view.findViewById(R.id.MetodoPagoBar);
        confirmacionPrecioBar = view.findViewById(R.id.ConfirmacionPrecioBar);
        logo_loading = view.findViewById(R.id.logo);
        logo_loading2 = view.findViewById(R.id.logo2);
        confirmarBar = view.findViewById(R.id.confirmarBar);
        separatorBar = view.findViewById(R.id.separatorBar);
        priceLabel = view.findViewById(R.id.priceLabel);
        phonesList = view.findViewById(R.id.phonesList);
        restrictionsCard = view.findViewById(R.id.restrictionsBackground);
        addresses_table = view.findViewById(R.id.addresses_table);
        restriction_title = view.findViewById(R.id.restriction_title);

        restriction_title.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));

        restriction_title.setBackgroundColor(Color.parseColor(Manager.getManager().colors.mainColor));

        // A central with immediate == 0 accepts only programmed services. The date field is then
        // shown, and the programmed checkbox is hidden but checked, so every request takes the
        // programmed path in askTaxi.
        programmed.setVisibility(Manager.getManager().central.programmed > 0 ? View.VISIBLE : View.GONE);
        programmedLayout.setVisibility(Manager.getManager().central.immediate == 0 ? View.VISIBLE : View.GONE);
        programadoSwitch.setVisibility(Manager.getManager().central.immediate == 0 ? View.GONE : View.VISIBLE);
        programadoSwitch.setChecked(Manager.getManager().central.immediate == 0);
        ventanaResumen.setVisibility(View.GONE);
        ventanaConfirmar.setVisibility(View.GONE);
        ip_layout.setVisibility(View.GONE);

        addresses_table.setBackgroundColor(Manager.getManager().colors.getMainColorList().getDefaultColor());
        origenTextEdit.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
        destinoTextEdit.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
        origen_icon.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ip_icon.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        destino_icon.setImageTintList(Manager.getManager().colors.getAux2ColorList());
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingSpinnerPrice.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingSpinner2.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        loadingText.setTextColor(Manager.getManager().colors.getMainColorList());
        loadingText.setText(getString(R.string.OpcionesServicioModalLoading_Text));
        logo_loading.setImageBitmap(Manager.getManager().central.logoBitmap);
        logo_loading2.setImageBitmap(Manager.getManager().central.logoBitmap);
        loadingText.setTextColor(Manager.getManager().colors.getMainColorList());
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        confirmationTitle.setTextSize(18);

        // Cash is preselected, so confirm still reaches askTaxi when the payment group is hidden,
        // unless the user changed it first.
        metodoPago.check(R.id.Efectivo);
        for (int i = 0; i < this.metodoPago.getChildCount(); i++) {
            RadioButton rb = (RadioButton) this.metodoPago.getChildAt(i);
            rb.setButtonTintList(Manager.getManager().colors.getMainColorList());
        }
        informacionConductorTextView.setTextCursorDrawable(null);

        // A user whose only pending services are programmed, one of them close per
        // checkCloserProgrammed, goes straight to the countdown screen.
        if (Manager.getManager().user.programmedServices.size() > 0 && (Manager.getManager().user.immediateServices == null || Manager.getManager().user.immediateServices.size() == 0) && Manager.getManager().checkCloserProgrammed() && !redirigido) {
            redirigido = true;
            NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
        }

        // Both loading logos rock between -5 and 5 with a linear pace, 500 ms each way, reversing
        // forever. The two animations differ only in the constructor's third and fourth arguments.
        Rotate3dAnimation rotation = new Rotate3dAnimation(-5f, 5f, 350, 150, .5f, false);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(500);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.REVERSE);
        logo_loading.startAnimation(rotation);

        Rotate3dAnimation rotation2 = new Rotate3dAnimation(-5f, 5f, 200, 65, .5f, false);
        rotation2.setInterpolator(new LinearInterpolator());
        rotation2.setDuration(500);
        rotation2.setRepeatCount(Animation.INFINITE);
        rotation2.setRepeatMode(Animation.REVERSE);
        logo_loading2.startAnimation(rotation2);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.setTitle(getString(R.string.OpcionesServicio_NavbarTitle));

        // The toolbar arrow shares goBack with the system back callback set in onViewCreated, so
        // both follow the same rules.
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener( v -> {
            goBack();
        });

        // A restriction description is tried as a string resource name. When no such resource
        // exists (id 0) the raw description is shown.
        // Built once per screen; a view made again keeps them, with their switch states.
        if (this.restricciones.isEmpty() && Manager.getManager().central.restrictionList != null && Manager.getManager().central.restrictionList.size() > 0) {
            for (int i = 0; i < Manager.getManager().central.restrictionList.size(); i++) {
                int descId = Manager.getId(Manager.getManager().central.restrictionList.get(i).description, R.string.class);
                this.restricciones.add(new Restriction(Manager.getManager().central.restrictionList.get(i), descId != 0 ? getString(descId) : Manager.getManager().central.restrictionList.get(i).description));
            }

        }

        // Created on the main thread, so both runnables posted here run there and can touch views.
        searchingHandler = new Handler();
        // Polling loop: each run clears canceled, asks for the user's services, and schedules
        // itself again 5000 ms later. It stops only when a removeCallbacks call takes it out of
        // the queue.
        searchingRunnable = new Runnable() {
            @Override
            public void run() {
                canceled = false;
                SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, OpcionesServicioFragment.this);
                searchingHandler.postDelayed(this, 5000);
            }
        };

        // phonesWhenNotFound is a comma-separated list. Each entry becomes an outlined button for
        // the not-found message. A tap dials only when the CALL permission is granted; otherwise
        // nothing happens.
        if (Manager.getManager().central.phonesWhenNotFound != null && !Manager.getManager().central.phonesWhenNotFound.isEmpty()) {
            String[] phones = Manager.getManager().central.phonesWhenNotFound.split(",");
            for (int i = 0; i < phones.length; i++) {
                // Copied into an effectively final local so the click lambda can capture this
                // entry's index.
                int index = i;
                MaterialButton button = new MaterialButton(this.contexto, null, R.attr.materialButtonOutlinedStyle);
                button.setStrokeColor(Manager.getManager().colors.getMainColorList());
                button.setTextColor(Manager.getManager().colors.getMainColorList());
                button.setText(phones[index]);
                phonesList.addView(button);
                button.setOnClickListener(v -> {
                    if (Manager.getManager().permissions.CALL == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phones[index]));
                        getActivity().startActivity(intent);
                    }
                });
            }
        }

        // Initial switch state: with no immediate service, the restriction's own default.
        // Otherwise a switch is on if its bit is set in the service's constraints (e.g.
        // constraints 5 = 0b101 with restrictionValue 4 is on) or if its description appears after
        // the supplements marker in the comments. The supplement and the switches are counted anew
        // for each view.
        suplemento = 0;
        this.checkboxes.clear();
        for (int i = 0; i < this.restricciones.size(); i++) {
            String[] suplementosApp = null;
            String suplementosActuales = null;
            if (Manager.getManager().user.immediateServices != null && Manager.getManager().user.immediateServices.size() > 0 && Manager.getManager().user.immediateServices.get(0).comments.contains(" - SUPLEMENTOS: "))
                suplementosApp = Manager.getManager().user.immediateServices.get(0).comments.split(" - SUPLEMENTOS: ");
            // The text after the last marker holds the current supplements. For example, "x -
            // SUPLEMENTOS: A, B" gives "A, B", and any description contained there counts as
            // checked.
            if (suplementosApp != null) suplementosActuales = suplementosApp[suplementosApp.length-1];

            boolean isChecked;
            if (Manager.getManager().user.immediateServices == null || Manager.getManager().user.immediateServices.size() <= 0) {
                isChecked = this.restricciones.get(i).checked;
            } else {
                isChecked = (Manager.getManager().user.immediateServices.get(0).constraints & this.restricciones.get(i).restrictionValue) != 0 || (suplementosActuales != null && suplementosActuales.contains(this.restricciones.get(i).description));
            }

            Switch restrictionCheckbox = new Switch(this.contexto);
            restrictionCheckbox.setText(this.restricciones.get(i).description);
            // Set before the listener is attached, so the initial state does not run the listener.
            // The supplement for it is added by hand just below.
            restrictionCheckbox.setChecked(isChecked);
            restrictionCheckbox.setButtonTintList(Manager.getManager().colors.getDisabledColorList());
            restrictionCheckbox.setMinHeight(128);
            restrictionCheckbox.getThumbDrawable().setTintList(Manager.getManager().colors.getDisabledColorList());
            restrictionCheckbox.getTrackDrawable().setTintList(Manager.getManager().colors.getDisabledColorList());
            this.checkboxes.add(restrictionCheckbox);
            // Written back so the summary and confirm handlers read the state shown by the switch.
            this.restricciones.get(i).checked = isChecked;
            if (isChecked) {
                suplemento += this.restricciones.get(i).extraValue;
                restrictionCheckbox.getThumbDrawable().setTintList(Manager.getManager().colors.getMainColorList());
                restrictionCheckbox.getTrackDrawable().setTintList(Manager.getManager().colors.getMainColorList());
            }

            int index = i;
            // Keeps suplemento in step with the switch. For example, with two switches worth 2 and
            // 3 both on, the total is 5, and turning off the second leaves 2. Only switches with a
            // nonzero extraValue under a closed price lock all switches and ask for a new price.
            // refreshRoutePrice unlocks them again.
            restrictionCheckbox.setOnCheckedChangeListener((buttonView, checked) -> {
                this.restricciones.get(index).checked = buttonView.isChecked();
                suplemento += buttonView.isChecked() ? this.restricciones.get(index).extraValue : -this.restricciones.get(index).extraValue;
                ((Switch)buttonView).getThumbDrawable().setTintList(buttonView.isChecked() ? Manager.getManager().colors.getMainColorList() : Manager.getManager().colors.getDisabledColorList());
                ((Switch)buttonView).getTrackDrawable().setTintList(buttonView.isChecked() ? Manager.getManager().colors.getMainColorList() : Manager.getManager().colors.getDisabledColorList());
                if (this.restricciones.get(index).extraValue != 0 && this.closedPriceMode != 0) {
                    disableRestrictions();
                    calculatingPrice();
                }
            });
            // Switches alternate between the first two children of the restrictions layout: 0 and
            // 2 go to column 0, and 1 and 3 go to column 1.
            LinearLayout column = (LinearLayout) this.restrictions.getChildAt(i % 2);
            column.addView(restrictionCheckbox);
        }

        @SuppressLint("InflateParams") final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = dialogView.findViewById(R.id.time_picker);

        Calendar now = Calendar.getInstance();

        // Minutes to the next quarter-hour mark, always 1 to 15. At minute 7 it gives 8, at minute
        // 15 it gives 15, and at minute 52 it gives 8.
        int minutos = now.get(Calendar.MINUTE) < 15 ? 15-now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE) < 30 ? 30-now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE) < 45 ? 45-now.get(Calendar.MINUTE) : 60-now.get(Calendar.MINUTE);

        // Fetches the price again so an estimate that depends on the time of day stays current
        // while the screen is open.
        priceRefresher = new Runnable() {
            @Override
            public void run() {
                calculatingPrice();
                // Scheduled again before any reply, so the refresh keeps running until onDestroy
                // removes it.
                searchingHandler.postDelayed(this, 1000*60*15);
            }
        };

        // The first refresh runs at the next quarter-hour mark, then every 15 minutes (1000*60*15
        // = 900000 ms). onDestroy removes it.
        searchingHandler.postDelayed(priceRefresher, minutos*1000*60);

        // Before minute 15 the earliest selectable date moves forward by deltaTimeProgrammed
        // minutes. The same shift carries into the maximum date computed from now below.
        // deltaTimeProgrammed must be numeric text, or parseInt throws.
        if (now.get(Calendar.MINUTE) < 15)
            now.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));

        // Dates run from today to maxProgrammedDays ahead. The time of day is checked separately
        // against now plus deltaTimeProgrammed.
        datePicker.setMinDate(now.getTimeInMillis());
        now.add(Calendar.DAY_OF_YEAR, Manager.getManager().central.maxProgrammedDays);
        datePicker.setMaxDate(now.getTimeInMillis());


        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(dialogView);

        // This local, the dialog's set button, hides the field of the same name. The code further
        // on reaches the accept button as this.button.
        final Button button = dialogView.findViewById(R.id.date_time_set);

        // Live check on each time change. With a delta of 30 at 10:00, choosing 10:20 shows the
        // error and greys the set button. The tint does not block clicks; the click handler checks
        // again.
        timePicker.setOnTimeChangedListener((v, hourOfDay, minute) -> {
            GregorianCalendar future = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = dialogView.findViewById(R.id.error_msg);
            if (future.before(min_date)) {
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
                button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            } else {
                button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
                error.setVisibility(View.INVISIBLE);
            }
        });

        // Same check as the time listener, run when the day changes, since a later day can make an
        // early time valid.
        datePicker.setOnDateChangedListener((v, year, monthOfYear, dayOfMonth) -> {
            GregorianCalendar future = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = dialogView.findViewById(R.id.error_msg);
            if (future.before(min_date)) {
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
                button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            } else {
                button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
                error.setVisibility(View.INVISIBLE);
            }
        });

        button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // A valid choice becomes programmedDate, with seconds at 0, and a new price is requested
        // for that moment. The field then shows "dd/MM/yyyy a las H:mm", with the month taken from
        // DatePicker's zero-based value plus 1 and the hour not padded, so 9:05 reads "9:05".
        button.setOnClickListener(v -> {
            GregorianCalendar future = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getHour(), timePicker.getMinute());
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            TextView error = dialogView.findViewById(R.id.error_msg);
            if (future.before(min_date)) {
                error.setVisibility(View.VISIBLE);
                error.setText(getString(R.string.DateTimePicker_Error, Manager.getManager().central.deltaTimeProgrammed));
            } else {
                error.setVisibility(View.INVISIBLE);
                OpcionesServicioFragment.this.programmedDate = future;
                dialog.dismiss();
                calculatingPrice();
                programmedDateField.getEditText().setText(String.format("%02d", datePicker.getDayOfMonth()) + "/" + String.format("%02d", (datePicker.getMonth()+1)) + "/" + datePicker.getYear() + " a las " + timePicker.getHour() + ":" + String.format("%02d", timePicker.getMinute()));
            }
        });

        // When no date is stored, or the stored one is already too close, the time picker opens at
        // now plus deltaTimeProgrammed plus one minute. The date picker keeps its own value.
        programmedDateField.getEditText().setOnClickListener(v -> {
            Calendar min_date = Calendar.getInstance();
            min_date.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed)+1);
            if (programmedDate == null || programmedDate.before(min_date)) {
                timePicker.setHour(min_date.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(min_date.get(Calendar.MINUTE));
            }
            dialog.show();
        });

        this.button.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // Started before the click listener is set, so the accept button ignores clicks for the
        // first half second.
        startCounter();
        // Accept opens the summary panel. It needs a programmed date when the checkbox is on, and
        // it needs no pending price request. It builds one bullet line each for the restrictions,
        // the comments, the stops, the schedule and the price.
        this.button.setOnClickListener(v -> {
            if (loading) return;
            if (!this.recalculatingPrice) {
                if (programadoSwitch.isChecked()) {
                    if (programmedDate == null || programmedDate.getTimeInMillis() == 0) {
                        showMessage(getString(R.string.OpcionesServicioModalNotTime_Title), getString(R.string.OpcionesServicioModalNotTime_Text));
                        return;
                    }
                }
                // The first checked restriction gets the Specials prefix and each later one is
                // joined with ", ". With none checked, the NotSpecials text is used.
                String restricciones = "";
                if (this.restricciones != null && this.restricciones.size() > 0) {
                    for (int i = 0; i < this.restricciones.size(); i++) {
                        if (this.restricciones.get(i).checked) {
                            if (restricciones != "")
                                restricciones += ", ";
                            else
                                restricciones = getString(R.string.OpcionesServicioModalDetail_Specials) + " ";
                            restricciones += this.restricciones.get(i).description;
                        }
                    }
                }
                if (restricciones.isEmpty()) restricciones = getString(R.string.OpcionesServicioModalDetail_NotSpecials);
                ConfirmacionRestricciones.setText("•  " + restricciones);
                // The comment line is shown in the main color, as a reminder, when there is no
                // driver note, no street number and no ip.
                if (informacionConductorTextView.getText().toString().isEmpty() && (Manager.getManager().origenAddress.number.isEmpty() || Manager.getManager().origenAddress.number == null) && (Manager.getManager().origenAddress.ip.isEmpty() || Manager.getManager().origenAddress.ip == null))
                    ConfirmacionComentario.setTextColor(Manager.getManager().colors.getMainColorList());
                else
                    ConfirmacionComentario.setTextColor(ConfirmacionRestricciones.getTextColors());
                ConfirmacionComentario.setText("•  " + (informacionConductorTextView.getText().toString().isEmpty() ? getString((Manager.getManager().origenAddress.number.isEmpty() || Manager.getManager().origenAddress.number == null) && (Manager.getManager().origenAddress.ip.isEmpty() || Manager.getManager().origenAddress.ip == null) ? R.string.OpcionesServicioModalDetail_WarningRemember : R.string.OpcionesServicioModalDetail_NotCommets) : getString(R.string.OpcionesServicioModalDetail_Comments) + " " + informacionConductorTextView.getText().toString()));
                ConfirmacionSinParadas.setText("•  " + getString(R.string.OpcionesServicioModalDetail_NotStops));
                ConfirmacionSinParadas.setVisibility(View.VISIBLE);
                // The programmed line formats the date as dd/MM/yyyy and the time as HH:mm, both
                // zero-padded. It reads programmedDate, which the check above guarantees when the
                // checkbox is on.
                ConfirmarProgramado.setText("•  " + (programadoSwitch.isChecked() ? getString(R.string.OpcionesServicioModalDetail_Programmed, String.format("%02d", this.programmedDate.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", (this.programmedDate.get(Calendar.MONTH)+1))+ "/" + this.programmedDate.get(Calendar.YEAR),String.format("%02d", this.programmedDate.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", this.programmedDate.get(Calendar.MINUTE))) : getString(R.string.OpcionesServicioModalDetail_NotProgrammed)));
                // Fixed (1) and maximum (2) prices are always shown. An estimate (0) that is empty
                // or parses to zero hides the price line and the no-stops line instead.
                switch (closedPriceMode) {
                    case 1:
                        ConfirmacionPrecio.setText(getString(R.string.OpcionesServicioModalDetail_Importe, getString(R.string.Price)) + " " + precioConcertado + "€");
                        break;
                    case 2:
                        ConfirmacionPrecio.setText(getString(R.string.OpcionesServicioModalDetail_Importe, getString(R.string.PriceMax)) + " " + precioConcertado + "€");
                        break;
                    case 0:
                    default:
                        if (this.precioConcertado == null || this.precioConcertado.isEmpty() || Float.parseFloat(precioConcertado.replace(",", ".")) == 0) {
                            confirmacionPrecioBar.setVisibility(View.GONE);
                            ConfirmacionPrecio.setVisibility(View.GONE);
                            ConfirmacionSinParadas.setVisibility(View.GONE);
                            break;
                        } else {
                            ConfirmacionPrecio.setText(getString(R.string.OpcionesServicioModalDetail_Importe, getString(R.string.EstimatedPriced)) + " " + precioConcertado + "€");
                            break;
                        }
                }
                // Clears focus and hides the keyboard so it does not cover the summary panel.
                View inputTextView = getActivity().getCurrentFocus();
                if (inputTextView != null) inputTextView.clearFocus();
                InputMethodManager imm = (InputMethodManager) contexto.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                ventanaResumen.setVisibility(View.VISIBLE);
            }
        });

        confirmarProgramadoButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // The message panel's button only closes the panel, except after a programmed booking,
        // when it leads to the addresses screen once.
        confirmarProgramadoButton.setOnClickListener(v -> {
            if (forceDirecciones) {
                if (!redirigido) {
                    redirigido = true;
                    NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
                }
            } else {
                ventanaConfirmar.setVisibility(View.GONE);
            }
        });

        boton_cancelar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // The result comes back through cancelService.
        boton_cancelar.setOnClickListener(v -> {
            SidusHelper.AppServiceCancel(contexto, OpcionesServicioFragment.this);
        });

        this.confirmButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // Confirm rebuilds the supplements suffix and strips any marker already typed into the
        // driver note, so the sent comments carry it only once. It rejects prices above 500. It
        // then calls askTaxi for cash, or first runs a TPVV payment with a random 32-character
        // order id.
        this.confirmButton.setOnClickListener(v -> {

            restriccionesNoExtraText = "";
            if (restricciones != null && this.restricciones.size() > 0) {
                for (int i = 0; i < this.restricciones.size(); i++) {
                    if (this.restricciones.get(i).checked && this.restricciones.get(i).restrictionValue == 0) {
                        if (restriccionesNoExtraText != "")
                            restriccionesNoExtraText += ", ";
                        else
                            restriccionesNoExtraText = " - SUPLEMENTOS: ";
                        restriccionesNoExtraText += this.restricciones.get(i).description;
                    }
                }
            }
            informacionConductorTextView.setText(informacionConductorTextView.getText().toString().replaceAll(" - SUPLEMENTOS: ", ""));
            // precioConcertado may use a comma as decimal separator, so it is normalised before
            // the 500 check. An empty price skips the check.
            if (precioConcertado != null && !precioConcertado.isEmpty() && Float.parseFloat(precioConcertado.replace(",", ".")) > 500) {
                showMessage(getString(R.string.ErrorPriceHigh_Title), getString(R.string.ErrorPriceHigh_Text));
                return;
            }
            switch (this.metodoPago.getCheckedRadioButtonId()) {
                case R.id.Efectivo:
                    askTaxi();
                    break;
                case R.id.Tarjeta:
                    // askTaxi runs only from paymentResultOK. A KO result only prints the error as
                    // JSON, leaving the summary panel open.
                    TPVV.doWebViewPayment(this.contexto, getRandomString(32), 3050.0, "1", null, "Descripcion", null, new IPaymentResult() {
                        @Override
                        public void paymentResultOK(ResultResponse resultResponse) {
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(resultResponse));
                            askTaxi();
                        }

                        @Override
                        public void paymentResultKO(ErrorResponse errorResponse) {
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(errorResponse));
                        }
                    });
                    break;
                case R.id.Tarjeta2:
                    TPVV.doDirectPayment(this.contexto, getRandomString(32), 3050.0, "1", null, "", null, new IPaymentResult() {
                        @Override
                        public void paymentResultOK(ResultResponse resultResponse) {
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(resultResponse));
                            askTaxi();
                        }

                        @Override
                        public void paymentResultKO(ErrorResponse errorResponse) {
                            Gson gson = new Gson();
                            System.out.println(gson.toJson(errorResponse));
                        }
                    });
                    break;
            }
        });

        modifyButton.setTextColor(Manager.getManager().colors.getMainColorList());
        // Closes the summary and keeps every choice, so the user can change options and accept
        // again.
        modifyButton.setOnClickListener(v -> {
            ventanaResumen.setVisibility(View.GONE);
        });

        // Address line: shortAddress, then ", number" unless the number is empty or contains "-1",
        // then " (city)" unless the city is empty. For example, "A", "5" and "B" give "A, 5 (B)".
        origenTextEdit.setText(Manager.getManager().origenAddress.shortAddress + ((Manager.getManager().origenAddress.number.isEmpty() || Manager.getManager().origenAddress.number.contains("-1")) ? "" : ", " + Manager.getManager().origenAddress.number) + (Manager.getManager().origenAddress.city.isEmpty() ? "" : " (" + Manager.getManager().origenAddress.city + ")"));
        destinoTextEdit.setText(Manager.getManager().destinationAddress.shortAddress + ((Manager.getManager().destinationAddress.number.isEmpty() || Manager.getManager().destinationAddress.number.contains("-1")) ? "" : ", " + Manager.getManager().destinationAddress.number) + (Manager.getManager().destinationAddress.city.isEmpty() ? "" : " (" + Manager.getManager().destinationAddress.city + ")"));
        // Without a destination address the destination row is hidden.
        if (Manager.getManager().destinationAddress == null || Manager.getManager().destinationAddress.address.isEmpty()) {
            destino.setVisibility(View.GONE);
        }

        // A price passed as JSON under "price" is applied as if it were a server reply, so the
        // screen opens with a price. A missing key makes Gson return null, which refreshRoutePrice
        // shows as no price.
        if (getArguments() != null) {
            String priceAsText = getArguments().getString("price");
            Gson gson = new Gson();
            SidusRoutePriceEntity price = gson.fromJson(priceAsText, SidusRoutePriceEntity.class);
            this.refreshRoutePrice(price);
        }

        // An existing immediate service resumes the wait for it. Otherwise the origin ip is shown
        // when present, or the user is warned that the street number is missing.
        if (Manager.getManager().user.immediateServices.size() > 0) {
            loadImmediateService();
        } else {
            ventanaLoading.setVisibility(View.GONE);
            informacionConductorTextView.setText("");
            if (!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null) {
                ip_layout.setVisibility(View.VISIBLE);
                informacionConductor.setText(informacionConductor.getText() + ":");
                ip_text.setText(Manager.getManager().origenAddress.ip);
            }
            else if (Manager.getManager().origenAddress.number == null || Manager.getManager().origenAddress.number.isEmpty()) {
                showMessage(this.contexto.getString(R.string.OpcionesServicioWarningNumberAdress_Title), this.contexto.getString(R.string.OpcionesServicioWarningNumberAdress_Text));
                informacionConductor.setText(this.contexto.getString(R.string.OpcionesServicioModalDetail_WarningRemember));
                informacionConductor.setTextSize(11);
                informacionConductor.setTextColor(Manager.getManager().colors.getMainColorList());
            }
        }

        // The payment choice shows only when the central has a payment mode and a price is
        // visible. The price's visibility has already been set by the argument handling above.
        metodoPago.setVisibility(Manager.getManager().central.paymentMode == 0 || precioTextEdit.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
        metodoPagoBar.setVisibility(Manager.getManager().central.paymentMode == 0 ? View.GONE : View.VISIBLE);

        // The toolbar is hidden while the full-screen loading overlay is up.
        if (ventanaLoading.getVisibility() == View.GONE)
            Manager.getManager().toolbar.showToolbar();
        else
            Manager.getManager().toolbar.hideToolbar();

        return view;
    }

    /**
     * Marks the screen as waiting, so polls do not request a second taxi. It refreshes the price,
     * puts the service's parsed comments back in the note field and starts polling at once instead
     * of after 5 s.
     */
    private void loadImmediateService() {
        /* Previously booked service. Show loading and refresh list */
        waitingService = true;
        calculatingPrice();
        ventanaLoading.setVisibility(View.VISIBLE);
        informacionConductorTextView.setText(parseComments());
        searchingHandler.post(searchingRunnable);
    }

    /**
     * One-shot 500 ms timer. Its only effect is to clear loading when it finishes.
     */
    private void startCounter() {
        CountDownTimer counter = new CountDownTimer(500, 500) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                loading = false;
            }
        };
        counter.start();
    }

    /**
     * Makes the switches untappable while a supplement-driven price request is pending.
     * enableRestrictions is called at the start of every refreshRoutePrice, whatever the result.
     */
    private void disableRestrictions() {
        for (int i = 0; i < this.checkboxes.size(); i++) {
            this.checkboxes.get(i).setClickable(false);
        }
    }

    private void enableRestrictions() {
        for (int i = 0; i < this.checkboxes.size(); i++) {
            this.checkboxes.get(i).setClickable(true);
        }
    }

    /**
     * Replays a navigation stored while paused. After the "navigateTo" key is removed, an empty
     * bundle means the action had no arguments. For example, a bundle holding firstLoad is still
     * passed on.
     */
    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        if (navigateTo != null) {
            int action = navigateTo.getInt("navigateTo");
            navigateTo.remove("navigateTo");
            System.out.println(navigateTo.size());
            if (navigateTo.size() < 1)
                NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(action);
            else
                NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(action, navigateTo);
            // Replayed once only.
            navigateTo = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While true, getTaxi stores its navigation in navigateTo instead of navigating.
        inBackground = true;
    }

    /**
     * Stops the polling loop and the price refresh so they do not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.searchingHandler != null && this.searchingHandler.hasCallbacks(this.searchingRunnable)) {
            this.searchingHandler.removeCallbacks(this.searchingRunnable);
        }
        if (this.searchingHandler != null) this.searchingHandler.removeCallbacks(this.priceRefresher);
    }

    /**
     * Programmed path: it checks the lead time again at send time, since minutes may have passed
     * since picking. It enforces the central's limit on programmed services and sends BookForTaxi.
     * The immediate path sends no booking here. It shows the overlay and fetches services once,
     * and refreshAppServices decides whether to call AskForTaxi.
     */
    final void askTaxi () {
        if (programadoSwitch.isChecked()) {
            Calendar now = Calendar.getInstance();
            now.add(Calendar.MINUTE, Integer.parseInt(Manager.getManager().central.deltaTimeProgrammed));
            if (this.programmedDate.before(now)) {
                showMessage(getString(R.string.OpcionesServicioModalShortTime_Title), getString(R.string.OpcionesServicioModalShortTime_Text) + Manager.getManager().central.deltaTimeProgrammed);
                return;
            }
            if (Manager.getManager().user.programmedServices.size() >= Manager.getManager().central.programmed) {
                showMessage(getString(R.string.OpcionesServicioModalLimit_Title), getString(R.string.OpcionesServicioModalLimit_Text));
                return;
            }
            confirmarProgramadoButton.setVisibility(View.GONE);
            confirmarBar.setVisibility(View.GONE);
            showLoadingPanel(getString(R.string.Spinner_Text_Request_Service));
            Manager.getManager().toolbar.clearToolbarButtons();
            booking = true;
            // Comments sent are "name / " plus "**ip** " when there is an ip, plus the note and
            // the supplements suffix. For example, name N, ip 3B and note x give "N / **3B** x".
            // Empty price, supplement or distance strings are sent as 0.
            SidusHelper.BookForTaxi(this.contexto, Manager.getManager().user.name + " / " + (!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null ? "**" + Manager.getManager().origenAddress.ip + "** " : "") + informacionConductorTextView.getText().toString() + restriccionesNoExtraText, !precioConcertado.isEmpty() ? Float.parseFloat(precioConcertado.replaceAll(",", ".")) : 0, !suplementoConcertado.isEmpty() ? Float.parseFloat(suplementoConcertado.replaceAll(",", ".")) : 0, !distanciaConcertado.isEmpty() ? Float.parseFloat(distanciaConcertado.replaceAll(",", ".")) : 0, restricciones, this.programmedDate, this.closedPriceMode, OpcionesServicioFragment.this);
        } else {
            ventanaLoading.setVisibility(View.VISIBLE);
            Manager.getManager().toolbar.hideToolbar();
            loadingText.setText(getString(R.string.OpcionesServicioModalLoading_Text));
            booking = true;
            canceled = false;
            SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, OpcionesServicioFragment.this);

        }
    }

    /**
     * Turns stored service comments back into the driver note. For example, "APP N / **3B** hola -
     * SUPLEMENTOS: X" becomes "**3B** hola", then "3B** hola". The ip "3B" is stored in
     * origenAddress and shown, leaving "hola". It needs at least one immediate service, and a "**
     * " after any "**".
     */
    private String parseComments() {
        String comments = Manager.getManager().user.immediateServices.get(0).comments;
        /* Drop the "APP ... / " prefix, supplements, programmed info and the "**ip** " marker */
        if (comments.startsWith("APP") && comments.contains(" / "))
            comments = comments.substring(comments.indexOf(" / ") + 3);
        if (comments.contains(" - SUPLEMENTOS: "))
            comments = comments.substring(0, comments.indexOf(" - SUPLEMENTOS: "));
        if (comments.contains(" Programado->"))
            comments = comments.substring(0, comments.indexOf(" Programado->"));
        if (comments.contains("**")) {
            if (comments.startsWith("**")) {
                comments = comments.substring(2);
            }
            String ip = comments.substring(0, comments.indexOf("** ")).replace("** ", "");
            ip_layout.setVisibility(View.VISIBLE);
            Manager.getManager().origenAddress.ip = ip;
            ip_text.setText(ip);
            comments = comments.substring(ip.length()).replace("** ", "");
        }
        return comments;
    }

    /**
     * Builds a 50 by 50 oval filled with color and edged with a 1-pixel border. It is static and
     * reads no fragment state.
     */
    public static GradientDrawable drawCircle(int color, int borderColor) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        circle.setColor(color);
        circle.setSize(50, 50);
        circle.setInnerRadius(50);
        circle.setStroke(1, borderColor);
        return circle;
    }

    /**
     * The order of checks matters. A forced return to the addresses screen wins. Back is ignored
     * during a booking or while the loading overlay shows. Otherwise the summary closes first,
     * then the message. Only with nothing open does the screen go back to the addresses.
     */
    private void goBack() {

        if (forceDirecciones) {
            if (!redirigido) {
                redirigido = true;
                NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
            }
            return;
        }
        if (booking) {
            return;
        }
        if (ventanaLoading.getVisibility() == View.VISIBLE) {
            return;
        }

        if (ventanaResumen.getVisibility() == View.VISIBLE) {

            ventanaResumen.setVisibility(View.GONE);
            return;
        }

        if (ventanaConfirmar.getVisibility() == View.VISIBLE) {
            ventanaConfirmar.setVisibility(View.GONE);
            return;
        }

        if (!redirigido) {
            redirigido = true;
            NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_direccionesFragment);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Checking the box shows the date field and requests a price only when a date exists;
        // otherwise the accept button is greyed. Unchecking hides the field and prices the trip
        // for now.
        programadoSwitch.setOnCheckedChangeListener((checkBox, checked) -> {
            if (checkBox.isChecked()) {
                programmedLayout.setVisibility(View.VISIBLE);
                programadoSwitch.setButtonTintList(Manager.getManager().colors.getMainColorList());
                if (programmedDate != null)
                    calculatingPrice();
                else
                    button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
            }
            else {
                programmedLayout.setVisibility(View.GONE);
                calculatingPrice();
                programadoSwitch.setButtonTintList(Manager.getManager().colors.getDisabledColorList());
            }
        });

        // Tied to the view's lifecycle, so the callback goes away with the view and cannot call
        // goBack on a destroyed view.
        requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

    }

    /**
     * Prices the trip at the programmed moment when the box is checked and a date exists, and at
     * the current time otherwise, including the current supplement. The reply arrives in
     * refreshRoutePrice. Until then the button is greyed, the price spinner shows and the old
     * price text is cleared.
     */
    private void calculatingPrice() {
        LatLng origen = new LatLng(Manager.getManager().origenAddress.latitude, Manager.getManager().origenAddress.longitude);
        LatLng destino = new LatLng(Manager.getManager().destinationAddress.latitude, Manager.getManager().destinationAddress.longitude);
        SidusHelper.GetRoutePrice(this.contexto, origen, destino, programadoSwitch.isChecked() && this.programmedDate != null ? programmedDate.getTime() : new Date(System.currentTimeMillis()), this.suplemento, this);
        this.recalculatingPrice = true;
        this.button.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        this.loadingPriceWindow.setVisibility(View.VISIBLE);
        this.precioTextEdit.setText("");
    }

    @Override
    public void refreshRoutePrice(SidusRoutePriceEntity routePriceEntity) {
        enableRestrictions();
        this.recalculatingPrice = false;
        // A failed or invalid reply hides the price. && binds tighter than ||, so a zero total
        // hides it only for an estimate (mode 0). A fixed price of zero is still shown as "0,00
        // €".
        if (routePriceEntity == null || routePriceEntity._state != 1 || routePriceEntity._closedPriceMode == 0 && routePriceEntity._totalPrice == 0) {
            /*Can't calculate the route. */
            showPrice(false);
        } else {
            this.priceLabel.setText((routePriceEntity._closedPriceMode == 1 ? this.contexto.getString(R.string.Price) : (routePriceEntity._closedPriceMode == 2 ? this.contexto.getString(R.string.PriceMax) : this.contexto.getString(R.string.EstimatedPriced))) + ":");
            this.loadingPriceWindow.setVisibility(View.GONE);
            this.closedPriceMode = routePriceEntity._closedPriceMode;
            // showPrice clears the stored price and distance strings, so it must run before the
            // new values are assigned below.
            showPrice(true);
            // For example, 12.5 formats as "12.50", or "12,50" under a comma locale. The field
            // shows "12,50 €" either way.
            this.precioConcertado = String.format("%.2f", routePriceEntity._totalPrice);
            this.suplementoConcertado = String.format("%.2f", routePriceEntity._supplement);
            this.precioTextEdit.setText(precioConcertado.replace(".", ",") + " €");
            this.distanciaConcertado = String.format("%.2f", routePriceEntity._distance);
            // The distance line appears only for a positive distance.
            if (Float.parseFloat(this.distanciaConcertado.replace(",", ".")) > 0) {
                this.DistanciaTextView.setVisibility(View.VISIBLE);
                this.DistanciaTextView.setText(getString(R.string.OpcionesServicio_Distancia) + " " + this.distanciaConcertado.replace(".", ",") + " " + getString(R.string.km));
            } else {
                this.DistanciaTextView.setVisibility(View.GONE);
            }
        }
        // The accept button stays greyed while the programmed option is on without a date.
        this.button.setBackgroundTintList(programadoSwitch.isChecked() && programmedDate == null ? Manager.getManager().colors.getDisabledColorList() : Manager.getManager().colors.getMainColorList());
    }

    /**
     * Clears the shown texts and the stored price and distance in both cases, so an unpriced route
     * confirms with zero values. suplementoConcertado is kept.
     */
    private void showPrice(boolean show) {
        precioTextEdit.setText("");
        precioTextEdit.setVisibility(show ? View.VISIBLE : View.GONE);
        precio.setVisibility(show ? View.VISIBLE : View.GONE);
        DistanciaTextView.setText("");
        DistanciaTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        ConfirmacionPrecio.setVisibility(show ? View.VISIBLE : View.GONE);
        confirmacionPrecioBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.precioConcertado = "";
        this.distanciaConcertado = "";
    }

    /**
     * "ContactPhonesList" is a marker description used by the timeout case. It shows a call prompt
     * with the phone buttons, or a timeout text when the central has no phones. Every message also
     * clears waitingService and stops polling, so it ends any wait in progress.
     */
    private void showMessage(String title, String descr) {
        confirmationText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        if (descr == "ContactPhonesList") {
            if (Manager.getManager().central.phonesWhenNotFound != null && !Manager.getManager().central.phonesWhenNotFound.isEmpty()) {
                confirmationText.setText(getString(R.string.OpcionesServicio_Error_Call) + " " + getString(Manager.getManager().central.phonesWhenNotFound.split(",").length > 1 ? R.string.OpcionesServicio_Error_CallNumber : R.string.OpcionesServicio_Error_CallOne));
                confirmationText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                phonesList.setVisibility(View.VISIBLE);
                confirmationText2.setVisibility(View.VISIBLE);
            }
            else {
                confirmationText.setText(getString(R.string.OpcionesServicio_Error_Timeout));
                phonesList.setVisibility(View.GONE);
                confirmationText2.setVisibility(View.GONE);
            }
        } else {
            phonesList.setVisibility(View.GONE);
            confirmationText2.setVisibility(View.GONE);
            confirmationText.setText(descr);
        }
        confirmationText.setVisibility(View.VISIBLE);
        separatorBar.setVisibility(View.VISIBLE);
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        confirmationTitle.setTextSize(18);
        confirmationTitle.setText(title);
        ((View) loadingSpinner2.getParent()).setVisibility(View.GONE);
        ventanaConfirmar.setVisibility(View.VISIBLE);
        ventanaLoading.setVisibility(View.GONE);
        Manager.getManager().toolbar.showToolbar();;
        ventanaResumen.setVisibility(View.GONE);
        waitingService = false;
        if (searchingHandler.hasCallbacks(searchingRunnable))
            searchingHandler.removeCallbacks(searchingRunnable);
    }

    /**
     * Reuses the message panel as a progress view: spinner shown, body text, separator and phone
     * list hidden, and a larger title in the main color.
     */
    private void showLoadingPanel(String title) {
        confirmationText.setVisibility(View.GONE);
        confirmationTitle.setTextSize(22);
        separatorBar.setVisibility(View.GONE);
        confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        confirmationTitle.setText(title);
        ((View) loadingSpinner2.getParent()).setVisibility(View.VISIBLE);
        ventanaConfirmar.setVisibility(View.VISIBLE);
        ventanaLoading.setVisibility(View.GONE);
        Manager.getManager().toolbar.showToolbar();
        ventanaResumen.setVisibility(View.GONE);
        confirmationText2.setVisibility(View.GONE);
        phonesList.setVisibility(View.GONE);
    }

    @Override
    public void getTaxi(String bookingTaxi, SidusAppTaxiEntity sidusApp) {
        if (sidusApp == null || bookingTaxi.equalsIgnoreCase("error")) {
            showMessage(contexto.getString(R.string.OpcionesServicioModalError_Title), contexto.getString(R.string.OpcionesServicioModalError_Text));
            return;
        }
        if (Manager.getManager().user.programmedServices.size() > 0 && Manager.getManager().checkCloserProgrammed()) {
            if (!redirigido) {
                redirigido = true;
                if (inBackground) {
                    Bundle nav = new Bundle();
                    nav.putInt("navigateTo", R.id.action_opcionesServicioFragment_to_serviceCountdown);
                    navigateTo = nav;
                }
                else
                    NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
            }
            return;
        }
        String error;
        // 0 = Success
        // 1 = Timeout
        // 2 = Cancelled
        // 3 = Too Fast
        // -1 = Error
        switch (error = sidusApp.errorMessage) {
            case "Success":
                error = "0";
                break;
            case "Timeout":
                error = "1";
                break;
            case "Cancelled":
                error = "2";
                break;
            case "Too Fast":
                error = "3";
                break;
            default:
                error = "-1";
        }
        switch (Integer.parseInt(error)) {
            case 0:
                // Immediate success records the new expedient from the current addresses and
                // agreed price in the user's immediate and served lists. It stops polling and
                // opens the route screen with firstLoad set.
                if (bookingTaxi.equalsIgnoreCase("immediate")) {
                    ExpedientEntity expedient = new ExpedientEntity();
                    expedient.orgCity = Manager.getManager().origenAddress.city;
                    expedient.dstCity = Manager.getManager().destinationAddress.city;
                    expedient.orgStreet = Manager.getManager().origenAddress.address;
                    expedient.dstStreet = Manager.getManager().destinationAddress.address;
                    expedient.orgLatitude = Manager.getManager().origenAddress.latitude;
                    expedient.orgLongitude = Manager.getManager().origenAddress.longitude;
                    expedient.dstLatitude = Manager.getManager().destinationAddress.latitude;
                    expedient.dstLongitude = Manager.getManager().destinationAddress.longitude;
                    expedient.idExpedient = sidusApp.resourceEntity.idExpedient;
                    expedient.comments = restriccionesNoExtraText;
                    restriccionesNoExtraText = "";
                    if (precioConcertado != null && !precioConcertado.isEmpty()) {
                        expedient.closedPriceMode = this.closedPriceMode;
                        expedient.ammount = Float.parseFloat(precioConcertado.replaceAll(",", "."));
                        expedient.supplement = Float.parseFloat(suplementoConcertado.replaceAll(",", "."));
                    }
                    expedient.resourceserveit = sidusApp.resourceEntity.idResource;
                    expedient.startDateTime = LocalDateTime.now().toString();

                    Manager.getManager().user.immediateServices.add(expedient);
                    Manager.getManager().user.servedServices.add(expedient);

                    Bundle nav = new Bundle();
                    nav.putBoolean("firstLoad", true);

                    if (searchingHandler.hasCallbacks(searchingRunnable))
                        searchingHandler.removeCallbacks(searchingRunnable);

                    if (!redirigido) {
                        redirigido = true;
                        if (inBackground) {
                            nav.putInt("navigateTo", R.id.action_opcionesServicioFragment_to_recorridoFragment);
                            navigateTo = nav;
                        }
                        else
                            NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_recorridoFragment, nav);
                    }

                    booking = false;
                } else {
                    // Programmed success records the expedient with the chosen date and keeps the
                    // programmed list sorted. It then resets both addresses so the next request
                    // starts empty.
                    ExpedientEntity expedient = new ExpedientEntity();
                    expedient.orgStreet = Manager.getManager().origenAddress.shortAddress;
                    expedient.orgStreetNumber = Manager.getManager().origenAddress.number;
                    expedient.dstStreet = Manager.getManager().destinationAddress.shortAddress;
                    expedient.dstStreetNumber = Manager.getManager().destinationAddress.number;
                    expedient.orgCity = Manager.getManager().origenAddress.city;
                    expedient.dstCity = Manager.getManager().destinationAddress.city;
                    expedient.day = programmedDate.get(Calendar.DAY_OF_MONTH);
                    expedient.month = programmedDate.get(Calendar.MONTH)+1;
                    expedient.year = programmedDate.get(Calendar.YEAR);
                    expedient.hour = programmedDate.get(Calendar.HOUR_OF_DAY);
                    expedient.minute = programmedDate.get(Calendar.MINUTE);
                    // Parts are not zero-padded, so 9:05 with seconds 0 gives "...T9:5:0".
                    expedient.startDateTime = expedient.year+"-"+expedient.month+"-"+expedient.day+"T"+expedient.hour+":"+expedient.minute+":"+programmedDate.get(Calendar.SECOND);
                    expedient.comments = restriccionesNoExtraText;
                    restriccionesNoExtraText = "";
                    if (precioConcertado != null && !precioConcertado.isEmpty()) {
                        expedient.ammount = Float.parseFloat(precioConcertado.replaceAll(",", "."));
                        expedient.supplement = Float.parseFloat(suplementoConcertado.replaceAll(",", "."));
                    }
                    expedient.idProgrammedExpedient = sidusApp.resourceEntity.programmedExpedientId;
                    Manager.getManager().user.programmedServices.add(expedient);
                    Collections.sort(Manager.getManager().user.programmedServices);

                    Manager.getManager().origenAddress = new Address();
                    Manager.getManager().destinationAddress = new Address();

                    // The message appears 1500 ms later. Only then do forceDirecciones and the
                    // message button send the user back to the addresses screen.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        showMessage(getString(R.string.OpcionesServicioModalProgrammed_Title), getString(R.string.OpcionesServicioModalProgrammed_Text));
                        forceDirecciones = true;
                        booking = false;
                        confirmarProgramadoButton.setVisibility(View.VISIBLE);
                        confirmarBar.setVisibility(View.VISIBLE);
                    }, 1500);
                }
                break;
            case 1:
                /* Timeout */
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                Manager.getManager().toolbar.showToolbar();;
                // Passes the marker so showMessage lists the fallback phone numbers.
                showMessage(getString(R.string.OpcionesServicioModalError_Title), "ContactPhonesList");
                booking = false;
                break;
            case 2:
                /* Cancelled */
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                Manager.getManager().toolbar.showToolbar();;
                showMessage(getString(R.string.OpcionesServicioModalCancelado_Title), getString(R.string.OpcionesServicioModalCancelado_Text));
                booking = false;
                break;
            case 3:
                /* Too fast */;
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                Manager.getManager().toolbar.showToolbar();;
                showMessage(getString(R.string.OpcionesServicioModalFast_Title), getString(R.string.OpcionesServicioModalFast_Text));
                booking = false;
                break;
            case -1:
                showMessage(getString(R.string.OpcionesServicioModalError_Title), getString(R.string.OpcionesServicio_Error_Generic));
                booking = false;
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
                Manager.getManager().toolbar.showToolbar();;
                break;
        }
    }

    /**
     * Builds a string of the given length from 36 uppercase letters and digits using SecureRandom.
     * It serves as the order id for TPVV payments.
     */
    private String getRandomString(int sizeOfRandomString) {
        final String ALLOWED_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for (int i = 0; i < sizeOfRandomString; ++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    @Override
    public void cancelService(boolean result) {
        if (result) {
            showMessage(getString(R.string.OpcionesServicioModalCancelado_Title), getString(R.string.OpcionesServicioModalCancelado_Text));
            if (Manager.getManager().user.immediateServices.size() > 0) {
                Manager.getManager().user.immediateServices.remove(0);
                canceled = true;
                if (Manager.getManager().user.immediateServices.size() == 0 && searchingHandler.hasCallbacks(searchingRunnable))
                    searchingHandler.removeCallbacks(searchingRunnable);
            }
        }
    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity sidusAppServicesEntity) {
        // The lists from the server replace the user's immediate, served and programmed lists. An
        // empty or missing list clears the local one.
        if (canceled) return;
        if (sidusAppServicesEntity != null) {
            if (sidusAppServicesEntity.expedientList != null && sidusAppServicesEntity.expedientList.size() > 0) {
                Manager.getManager().user.immediateServices = sidusAppServicesEntity.expedientList;
            } else {
                Manager.getManager().user.immediateServices.clear();
            }

            if (sidusAppServicesEntity.servedExpedientList != null && sidusAppServicesEntity.servedExpedientList.size() > 0) {
                Manager.getManager().user.servedServices = sidusAppServicesEntity.servedExpedientList;
            } else {
                Manager.getManager().user.servedServices.clear();
            }

            if (sidusAppServicesEntity.programmedExpedientList != null && sidusAppServicesEntity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = sidusAppServicesEntity.programmedExpedientList;
                Collections.sort(Manager.getManager().user.programmedServices);
            } else {
                Manager.getManager().user.programmedServices.clear();
            }

            // With an immediate service, a taxi assigned (resourceserveit set) leads to the route
            // map. Otherwise polling restarts only when no poll is scheduled, so loops never
            // double.
            if (Manager.getManager().user.immediateServices != null && Manager.getManager().user.immediateServices.size() > 0) {
                waitingService = true;
                if (Manager.getManager().user.immediateServices.get(0).resourceserveit != null) {
                    if (searchingHandler.hasCallbacks(searchingRunnable))
                        searchingHandler.removeCallbacks(searchingRunnable);
                    /* Service already has a taxi assigned: switch to the map */
                    Bundle nav = new Bundle();
                    nav.putBoolean("differentService", true);
                    if (!redirigido) {
                        redirigido = true;
                        NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_recorridoFragment, nav);
                    }
                }
                else if (!searchingHandler.hasCallbacks(searchingRunnable))
                    loadImmediateService();
            } else if (Manager.getManager().checkCloserProgrammed()) {
                if (searchingHandler.hasCallbacks(searchingRunnable))
                    searchingHandler.removeCallbacks(searchingRunnable);
                if (!redirigido) {
                    redirigido = true;
                    NavHostFragment.findNavController(OpcionesServicioFragment.this).navigate(R.id.action_opcionesServicioFragment_to_serviceCountdown);
                }
            }
            else if (!this.waitingService) {
                SidusHelper.AskForTaxi(this.contexto, Manager.getManager().user.name + " / " + (!Manager.getManager().origenAddress.ip.isEmpty() && Manager.getManager().origenAddress.ip != null ? "**" + Manager.getManager().origenAddress.ip + "** " : "") + informacionConductorTextView.getText().toString() + restriccionesNoExtraText, !precioConcertado.isEmpty() ? Float.parseFloat(precioConcertado.replaceAll(",", ".")) : 0, !suplementoConcertado.isEmpty() ? Float.parseFloat(suplementoConcertado.replaceAll(",", ".")) : 0, !distanciaConcertado.isEmpty() ? Float.parseFloat(distanciaConcertado.replaceAll(",", ".")) : 0, restricciones, this.closedPriceMode, OpcionesServicioFragment.this);
            }
            else
                showMessage(getString(R.string.OpcionesServicioModalError_Title), getString(R.string.OpcionesServicioModalError_Text));
        } else {
            showMessage(getString(R.string.OpcionesServicioModalError_Title), getString(R.string.OpcionesServicioModalError_Text));
            booking = false;
        }
    }
}
