/*
 * Counts down to the first programmed service's start time, moved earlier by the central's advance
 * minutes, and shows that service's date, origin and destination. A call panel lets the user phone
 * the central. Every 45 ticks, and when the timer finishes, the screen asks
 * SidusHelper.GetAppServices for fresh services. The answer comes back through refreshAppServices,
 * which stores the lists on the Manager's user and calls endCountDown. endCountDown then opens the
 * route or service-options screen for an immediate service, restarts the countdown for a
 * still-close programmed one, or shows an alert. The redirected flag stops any further decisions
 * once the screen has navigated away or been destroyed.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Implementing the listener lets this fragment receive the GetAppServices answers through
 * refreshAppServices.
 */
public class ServiceCountdown extends Fragment implements SidusHelper.SyncAppServicesListener {
    private TextView countdown, dateTextEdit, origenTextEdit, destinoTextEdit;
    private ImageView image, origenImage, destinoImage;
    private Button boton, asistencia_cancelar, asistencia_llamar, alertButton;
    private ConstraintLayout callPanel, alert;
    /**
     * At most one timer runs at a time; null means none is running, which endCountDown relies on
     * to decide whether to start a new one.
     */
    private CountDownTimer cTimer = null;
    /**
     * remainingTime holds the milliseconds left as of the previous tick, so each tick displays the
     * value stored one tick earlier; timeToService is the full length the timer is created with.
     */
    private long remainingTime, timeToService;
    /**
     * The context is kept from onAttach because the timer callbacks read shared preferences
     * through it.
     */
    private Context contexto;
    /**
     * Once true, neither onResume nor refreshAppServices calls endCountDown, so the screen
     * navigates at most once and never after onDestroy.
     */
    private boolean redirected = false;

    public ServiceCountdown() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_countdown, container, false);
        countdown = view.findViewById(R.id.countdown);
        dateTextEdit = view.findViewById(R.id.dateTextEdit);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTextEdit = view.findViewById(R.id.destinoTextView);
        image = view.findViewById(R.id.logo);
        origenImage = view.findViewById(R.id.image_origin);
        destinoImage = view.findViewById(R.id.image_destination);
        boton = view.findViewById(R.id.boton);
        callPanel = view.findViewById(R.id.asistencia);
        asistencia_cancelar = view.findViewById(R.id.asistencia_cancelar);
        asistencia_llamar = view.findViewById(R.id.asistencia_llamar);
        alert = view.findViewById(R.id.alert);
        alertButton = view.findViewById(R.id.alertButton);

        origenImage.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        destinoImage.setImageTintList(Manager.getManager().colors.getAux2ColorList());
        image.setImageBitmap(Manager.getManager().central.logoBitmap);
        boton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // The alert only appears when endCountDown finds neither an immediate service nor a close
        // programmed one.
        alert.setVisibility(View.GONE);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.setTitle(getString(R.string.CloseProgrammed_NavbarTitle));

        callPanel.setVisibility(View.GONE);

        boton.setOnClickListener(v -> {
            callPanel.setVisibility(View.VISIBLE);
        });
        asistencia_cancelar.setOnClickListener(v -> {
            callPanel.setVisibility(View.GONE);
        });
        alertButton.setOnClickListener(v -> {
            NavHostFragment.findNavController(this)
                    .navigate(R.id.action_serviceCountdown_to_direccionesFragment);
        });
        asistencia_llamar.setOnClickListener(v -> {
            // ACTION_CALL places the call directly, without the dialer, and Android allows it only
            // with the CALL_PHONE permission.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Manager.getManager().central.contactPhone));
            getActivity().startActivity(intent);
        });

        // At least one programmed service is required here, since get(0) on an empty list throws.
        // The city is added in parentheses only when non-empty, e.g. street "Mayor", number "5",
        // city "Zaragoza" gives "Mayor 5 (Zaragoza)".
        origenTextEdit.setText(Manager.getManager().user.programmedServices.get(0).orgStreet + " " + Manager.getManager().user.programmedServices.get(0).orgStreetNumber + (!Manager.getManager().user.programmedServices.get(0).orgCity.isEmpty()?" (" + Manager.getManager().user.programmedServices.get(0).orgCity + ")":""));

        // A zero latitude or a zero longitude counts as no destination, and the destination's
        // whole parent row is hidden.
        if(Manager.getManager().user.programmedServices.get(0).dstLatitude != 0 && Manager.getManager().user.programmedServices.get(0).dstLongitude != 0) {
            destinoTextEdit.setText(Manager.getManager().user.programmedServices.get(0).dstStreet + " " + Manager.getManager().user.programmedServices.get(0).dstStreetNumber + (!Manager.getManager().user.programmedServices.get(0).dstCity.isEmpty()?" (" + Manager.getManager().user.programmedServices.get(0).dstCity + ")":""));
        } else {
            ((View) destinoTextEdit.getParent()).setVisibility(View.GONE);
        }

        // The callback is always enabled and consumes every back press, so back only closes the
        // call panel and never leaves this screen.
        requireActivity()
                .getOnBackPressedDispatcher()
                .addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
        startCountDown();
        return view;
    }

    private void goBack() {
        if(callPanel.getVisibility() == View.VISIBLE) {
            callPanel.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void startCountDown() {
        try {
            // The pattern carries no zone, so the start time is read in the device's default time
            // zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Calendar future = Calendar.getInstance();
            Calendar current = Calendar.getInstance();
            future.setTime(format.parse(Manager.getManager().user.programmedServices.get(0).startDateTime));
            // Calendar months are zero-based, hence the +1 in the dd/MM/yyyy HH:mm text.
            dateTextEdit.setText(String.format("%02d", future.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d", future.get(Calendar.MONTH) + 1) + "/" + future.get(Calendar.YEAR) + " " + String.format("%02d", future.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", future.get(Calendar.MINUTE)));
            future.add(Calendar.MINUTE, -Manager.getManager().central.advance);
            // Example: start 10:30, advance 15, now 10:00 gives 10:15 minus 10:00, i.e. 900000 ms
            // plus 5000 = 905000 ms. The extra five seconds let the timer end just after the
            // target time.
            timeToService = future.getTimeInMillis() - current.getTimeInMillis() + 5000;
            remainingTime = timeToService;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Past or nearly past targets are raised to one second, so the timer finishes almost at
        // once and onFinish triggers a refresh.
        if (timeToService < 1000) {
            timeToService = 1000;
        }

        // Any earlier timer is cancelled first so two countdowns never tick together.
        if(cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }

        cTimer = new CountDownTimer(timeToService, 1000) {
            // The tick counter drives polling: with one-second ticks, a refresh is requested
            // roughly every 45 seconds.
            int count = 0;
            public void onTick(long millisUntilFinished) {
                count++;
                // The remaining time is a duration, so it is read in UTC, where no zone offset
                // shifts its minutes.
                Calendar future = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                future.setTimeInMillis(remainingTime);
                String text = getString(R.string.CloseProgrammed_Timer);
                // Only the minute and second fields are read, and each appears only when above
                // zero, singular for 1. For example, 125000 ms shows 2 with the Minutes string and
                // 5 with the Seconds string, while exactly 60000 ms shows the minute part alone.
                String timer = " " + (future.get(Calendar.MINUTE) > 0 ? future.get(Calendar.MINUTE) + " " + (future.get(Calendar.MINUTE) == 1?getString(R.string.Minute):getString(R.string.Minutes)) + " " : "" )  + (future.get(Calendar.SECOND) > 0 ? future.get(Calendar.SECOND) + " " + (future.get(Calendar.SECOND) == 1?getString(R.string.Second):getString(R.string.Seconds)) : "" );
                text += timer;
                SpannableString s = new SpannableString(text);
                // The bold span covers the timer part, found by the first occurrence of its text.
                s.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(timer), text.indexOf(timer) + timer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countdown.setText(s, TextView.BufferType.SPANNABLE);
                remainingTime = millisUntilFinished;
                if(count >= 45) {
                    count = 0;
                    // An empty phone is still passed to GetAppServices here; only onFinish checks
                    // for it.
                    String phone = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
                    SidusHelper.GetAppServices(contexto, phone, ServiceCountdown.this);
                }
            }

            public void onFinish() {
                String phone = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
                // Clearing the field lets endCountDown start a new countdown if a programmed
                // service is still close.
                cTimer = null;
                // Without a saved phone nothing can be fetched, so the user is sent back to the
                // splash screen.
                if(!phone.isEmpty()) {
                    SidusHelper.GetAppServices(contexto, phone, ServiceCountdown.this);
                } else {
                    NavHostFragment.findNavController(ServiceCountdown.this)
                            .navigate(R.id.action_serviceCountdown_to_splashScreenFragment);
                }
            }
        };
        cTimer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen, and answers still on their way no longer lead
        // anywhere from it.
        if(cTimer != null) {
            cTimer.cancel();
            cTimer = null;
        }
        redirected = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the screen re-runs the decision on the Manager's current lists, which can
        // navigate away immediately.
        if(!redirected) {
            endCountDown();
        }
    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity servicesEntity) {
        if(servicesEntity != null) {
            if (servicesEntity.expedientList != null && servicesEntity.expedientList.size() > 0) {
                Manager.getManager().user.immediateServices = servicesEntity.expedientList;
            } else {
                Manager.getManager().user.immediateServices.clear();
            }
            if (servicesEntity.servedExpedientList != null && servicesEntity.servedExpedientList.size() > 0) {
                Manager.getManager().user.servedServices = servicesEntity.servedExpedientList;
            } else {
                Manager.getManager().user.servedServices.clear();
            }
            if (servicesEntity.programmedExpedientList != null && servicesEntity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = servicesEntity.programmedExpedientList;
                // Sorting uses the entities' own compareTo, so every get(0) in this class reads
                // the first service in that order.
                Collections.sort(Manager.getManager().user.programmedServices);
            } else {
                Manager.getManager().user.programmedServices.clear();
            }
            if(!redirected) {
                endCountDown();
            }
        }
    }

    public void endCountDown() {
        if(Manager.getManager().user.immediateServices.size() > 0) {
            if(cTimer != null) {
                cTimer.cancel();
                cTimer = null;
            }
            // The flag is set before navigating so that later answers or an onResume cannot
            // navigate a second time.
            redirected = true;
            // A service that already has a resourceserveit opens the route screen with firstLoad
            // set; otherwise the service's addresses go to the Manager and the service-options
            // screen opens.
            if(Manager.getManager().user.immediateServices.get(0).resourceserveit != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("firstLoad", true);
                NavHostFragment.findNavController(ServiceCountdown.this)
                        .navigate(R.id.action_serviceCountdown_to_recorridoFragment, bundle);
            } else {
                Address orgAux = new Address();
                orgAux.latitude = Manager.getManager().user.immediateServices.get(0).orgLatitude;
                orgAux.longitude = Manager.getManager().user.immediateServices.get(0).orgLongitude;
                orgAux.city = Manager.getManager().user.immediateServices.get(0).orgCity;
                orgAux.shortAddress = Manager.getManager().user.immediateServices.get(0).orgStreet;
                // The split is on a literal dot: "C.Mayor" gives getLongAddress("C") followed by
                // "Mayor". Only the first two parts are used, and a street without a dot is kept
                // as it is.
                String[] divider = orgAux.shortAddress.split("\\.");
                orgAux.address = divider.length > 1?Manager.getManager().getLongAddress(divider[0]) + divider[1]:orgAux.shortAddress;
                Manager.getManager().origenAddress = orgAux;

                // When the destination coordinates include a zero, Manager.destinationAddress is
                // left holding whatever it held before.
                if(Manager.getManager().user.immediateServices.get(0).dstLatitude != 0 && Manager.getManager().user.immediateServices.get(0).dstLongitude != 0) {
                    Address dstAux = new Address();
                    dstAux.latitude = Manager.getManager().user.immediateServices.get(0).dstLatitude;
                    dstAux.longitude = Manager.getManager().user.immediateServices.get(0).dstLongitude;
                    dstAux.city = Manager.getManager().user.immediateServices.get(0).dstCity;
                    dstAux.shortAddress = Manager.getManager().user.immediateServices.get(0).dstStreet;
                    divider = dstAux.shortAddress.split("\\.");
                    dstAux.address = divider.length > 1?Manager.getManager().getLongAddress(divider[0]) + divider[1]:dstAux.shortAddress;
                    Manager.getManager().destinationAddress = dstAux;
                }

                NavHostFragment.findNavController(ServiceCountdown.this)
                        .navigate(R.id.action_serviceCountdown_to_opcionesServicioFragment);
            }
        } else if(Manager.getManager().user.programmedServices.size() > 0 && Manager.getManager().checkCloserProgrammed()) {
            // A running timer is left alone, so a refresh during the countdown does not restart
            // it.
            if(cTimer == null) {
                startCountDown();
            }
        } else {
            // With nothing left to wait for, the timer stops and the alert offers the way to the
            // addresses screen.
            if(cTimer != null) {
                cTimer.cancel();
                cTimer = null;
            }
            alert.setVisibility(View.VISIBLE);
        }
    }
}
