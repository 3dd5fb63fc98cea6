/*
 * Follows a taxi in real time for the user's first immediate service. It shows the service's price
 * and driver data, polls the taxi position every ten seconds, works out the trip phase from
 * distances, and draws markers, the route and a pick-up or drop-off animation on an embedded map.
 * Control starts in onMapReady, which starts the poll. Each position reply arrives in getTaxi,
 * which calls checkStatus to update the shared estado and the map objects, then fills the texts
 * and draws the route. A reply that ends the service stops the poll and opens a cancellation or
 * rating window; confirming either reloads the service lists through refreshAppServices, which
 * then navigates to the address screen. onAttach and onCreateView set contexto, expediente and the
 * views before the map exists, and later callbacks rely on that order.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppTaxiEntity;
import es.telsato.ZGZsidustaxi4you.tools.CercaliaHelper;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as its own listener for route, taxi-position and service-list replies and for the
 * asynchronous map, so every reply arrives in one of the overriding methods below.
 */
public class RecorridoFragment extends Fragment implements CercaliaHelper.SyncRecorridoListener, SidusHelper.SyncAppAskForTaxiListener, OnMapReadyCallback, SidusHelper.SyncAppServicesListener {
    private MapView mapView;
    private CardView mapHolder;
    private GoogleMap map;
    private Polyline path;
    private ImageView flecha;
    /**
     * Each marker is null while it is not on the map; code that removes one also sets it back to
     * null, so a later phase can add it again.
     */
    Marker taxiMarker = null, originMarker = null, destinationMarker = null;
    ArrayList<Double> distanceToOriginList = new ArrayList<>();
    private boolean forceUpdateAtTaxi = false;
    private boolean firstLoad = false;
    private boolean pickedUp = false;
    private boolean directionCalculated = false;
    /**
     * runnable polls the taxi position and runnableImagenes steps the pick-up and drop-off
     * animation; both are created in onMapReady, so they stay null until the map is ready.
     */
    private Runnable runnable = null, runnableImagenes = null;
    /**
     * Runs both repeating tasks on the thread that created the fragment, which lets them touch
     * views and the map directly.
     */
    final Handler handler = new Handler();
    final Handler handlerImages = new Handler();
    private TextView distancia, kilometro, precio, resumen, nombre, coche, puerta;
    private Context contexto;
    private Button button, rateNo, rateYes;
    private CardView botonDetalles;
    private LinearLayout detalles;
    /**
     * detailsHeight and resumeHeight are the measured heights of the expanded and collapsed
     * details card, used as slide targets by showDetails; mapHolderShadow keeps the map card's
     * original shadow so it can be restored after the phase highlights.
     */
    private int detailsHeight, resumeHeight, mapHolderShadow;
    /**
     * The map card's original elevation, restored together with mapHolderShadow in the travel
     * phases.
     */
    private float cardElevation;
    private TextView tituloDetalles;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * The service being followed, taken from the head of the user's immediate service list when
     * the view is created.
     */
    private ExpedientEntity expediente;
    private ConstraintLayout rateWindow, cancelledWindow, alertWindow, animacion;
    private Button cancelledConfirm, alertConfirm;
    private RatingBar ratingBar;
    private EditText comentarios;
    /**
     * Set by the first tap on any closing button, so further taps are ignored while the service
     * lists reload; it is never cleared here because the reload's reply navigates away.
     */
    private boolean loadingNext = false;
    private TextView textoAlert, tituloAlert;
    private ImageView persona, taxi;
    /**
     * initialPosition is the reference for measuring progress in LOADING, currentPosition is the
     * latest reported taxi position, and coordenadaMasCercana is the closest position to the
     * pick-up point seen while heading there.
     */
    private LatLng initialPosition = null, currentPosition = null, gps, resource, service, coordenadaMasCercana;
    /**
     * True when the service has destination coordinates; a destination of exactly 0,0 counts as
     * none.
     */
    private boolean hasDestination = false;
    /**
     * When set, the route in the next position reply is not drawn, because that request may have
     * aimed at a point other than the one the current phase needs; getTaxi clears it after each
     * reply.
     */
    private boolean uncertainPath = false;
    private LocationManager locationManager;
    /**
     * Scales every distance threshold in checkStatus; at 1 the pick-up and drop-off radius is 0.1
     * km, that is 100 metres.
     */
    private float MULTIPLICADOR_RECOGIDA = 1f;
    /**
     * animacionIconIndex is the animation's frame counter; it steps from 0 to 11 and wraps, and
     * checkStatus resets it whenever the animation starts or stops.
     */
    private int animacionIconIndex = 0, framesPicking[] = {R.drawable.animacion_persona_0, R.drawable.animacion_persona_1,
            R.drawable.animacion_persona_2, R.drawable.animacion_persona_3, R.drawable.animacion_persona_4,
            R.drawable.animacion_persona_5, R.drawable.animacion_persona_6}, framesStopping[] = {R.drawable.animacion_taxi_0,
            R.drawable.animacion_taxi_1, R.drawable.animacion_taxi_2, R.drawable.animacion_taxi_3, R.drawable.animacion_taxi_4, R.drawable.animacion_taxi_5,
            R.drawable.animacion_taxi_6};
    private float direction = 0.3f;
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the resource, location and server calls made later from asynchronous callbacks.
        this.contexto = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recorrido_v2, container, false);
        distancia = v.findViewById(R.id.Distancia);
        botonDetalles = v.findViewById(R.id.boton_detalles);
        tituloDetalles = v.findViewById(R.id.detailsTitle);
        detalles = v.findViewById(R.id.detalles);
        button = v.findViewById(R.id.BotonConfirmar);
        precio = v.findViewById(R.id.Precio);
        nombre = v.findViewById(R.id.Nombre);
        coche = v.findViewById(R.id.Coche);
        puerta = v.findViewById(R.id.Puerta);
        resumen = v.findViewById(R.id.resumen);
        kilometro = v.findViewById(R.id.kilometro);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(contexto);
        rateWindow = v.findViewById(R.id.valoracion);
        rateNo = v.findViewById(R.id.rate_no);
        rateYes = v.findViewById(R.id.rate_yes);
        ratingBar = v.findViewById(R.id.ratingBar);
        comentarios = v.findViewById(R.id.comentarios);
        cancelledWindow = v.findViewById(R.id.confirmation);
        cancelledConfirm = v.findViewById(R.id.confirmar);
        alertWindow = v.findViewById(R.id.alert);
        alertConfirm = v.findViewById(R.id.alertButton);
        tituloAlert = v.findViewById(R.id.alertTitle);
        textoAlert = v.findViewById(R.id.alertText);
        animacion = v.findViewById(R.id.animacion);
        persona = v.findViewById(R.id.persona);
        taxi = v.findViewById(R.id.coche);
        flecha = v.findViewById(R.id.flecha);

        ratingBar.setProgressBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        ratingBar.setProgressTintList(Manager.getManager().colors.getMainColorList());
        animacion.setVisibility(View.GONE);
        // Reads the first entry without a size check, so this screen expects the user to have at
        // least one immediate service.
        expediente = Manager.getManager().user.immediateServices.get(0);
        rateYes.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
        comentarios.setVisibility(View.GONE);
        rateNo.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // closedPriceMode 1 shows a fixed price, 2 a maximum price, and any other value an
        // estimate, which is hidden when the amount is 0. String.format uses the device locale, so
        // an amount of 12.5 may read 12.50 or 12,50.
        switch (expediente.closedPriceMode) {
            case 1:
                precio.setText(getString(R.string.Price) + ": " + String.format("%.2f", expediente.ammount) + "€");
                break;
            case 2:
                precio.setText(getString(R.string.PriceMax) + ": " + String.format("%.2f", expediente.ammount) + "€");
                break;
            default:
                if (expediente.ammount == 0) {
                    precio.setVisibility(View.GONE);
                } else {
                    precio.setText(getString(R.string.EstimatedPriced) + ": " + String.format("%.2f", expediente.ammount) + "€");
                }
        }
        // Expands the card first so its full height can be read once it has been laid out.
        showDetails(true, false);
        // Runs after the first layout; the expanded height is stored once, and the collapsed
        // height stored afterwards becomes the other slide target for showDetails.
        botonDetalles.post(new Runnable() {
            @Override
            public void run() {
                if (detailsHeight == 0) {
                    detailsHeight = botonDetalles.getHeight();
                }
                showDetails(false, false);
                // Retry until the collapsed layout has been measured, then show the details again
                if (botonDetalles.getHeight() < detailsHeight) {
                    resumeHeight = botonDetalles.getHeight();
                    showDetails(true, false);
                } else {
                    botonDetalles.post(this);
                }
            }
        });
        // Closing the cancellation notice reloads the service lists; loadingNext makes a second
        // tap do nothing.
        cancelledConfirm.setOnClickListener(view -> {
            if (loadingNext) {
                return;
            }
            loadingNext = true;
            updateServices();
        });
        rateWindow.setVisibility(View.GONE);
        cancelledWindow.setVisibility(View.GONE);
        ratingBar.setRating(5);
        tituloDetalles.setBackgroundColor(Color.WHITE);
        // Skipping the rating clears the stored origin and destination addresses before the
        // reload, so the next request starts from blank addresses.
        rateNo.setOnClickListener(view -> {
            if (loadingNext) {
                return;
            }
            loadingNext = true;
            Manager.getManager().origenAddress = new Address();
            Manager.getManager().destinationAddress = new Address();
            updateServices();
        });
        // Sends the chosen stars and comment text before the reload; the rating bar starts at 5
        // stars, as set above.
        rateYes.setOnClickListener(view -> {
            if (loadingNext) {
                return;
            }
            loadingNext = true;
            Manager.getManager().origenAddress = new Address();
            Manager.getManager().destinationAddress = new Address();
            SidusHelper.AppServiceRating(contexto, ratingBar.getRating(), comentarios.getText().toString());
            updateServices();
        });
        Manager.getManager().toolbar.show(getString(R.string.Follow_NavbarTitle));
        alertWindow.setVisibility(View.GONE);
        alertConfirm.setVisibility(View.GONE);
        // firstLoad makes the screen start in TO_ORIGIN rather than LOADING. differentService
        // shows an alert with its confirm button visible, and getTaxi uses that visible button to
        // tell this alert apart from its connection-error alert.
        if (getArguments() != null) {
            if (getArguments().containsKey("firstLoad")) {
                firstLoad = getArguments().getBoolean("firstLoad");
            }
            if (getArguments().containsKey("differentService") && getArguments().getBoolean("differentService")) {
                tituloAlert.setText(R.string.FollowModalAlert_Title);
                textoAlert.setText(R.string.FollowModalAlert_Text);
                alertWindow.setVisibility(View.VISIBLE);
                alertConfirm.setVisibility(View.VISIBLE);
            }
        }
        alertConfirm.setOnClickListener(view -> alertWindow.setVisibility(View.GONE));
        // estado is set here, before the map can start polling, so checkStatus never sees it null.
        estado = firstLoad ? Status.TO_ORIGIN : Status.LOADING;
        if (expediente.dstLongitude != 0 || expediente.dstLatitude != 0) {
            hasDestination = true;
        }
        return v;
    }

    private void updateServices() {
        // Asks the server for the user's service lists by phone number; the reply arrives in
        // refreshAppServices.
        SidusHelper.GetAppServices(contexto, Manager.getManager().user.phone, this);
    }

    private void updateDetailsText() {
        // Shows the short summary exactly when the full details are hidden.
        resumen.setVisibility(detalles.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    private void showDetails(boolean value) {
        showDetails(value, true);
    }

    /**
     * Toggles the details and the summary, which mirror each other. With animate set, it slides
     * the card from its current height to the stored expanded or collapsed height; without it,
     * only visibility changes, which is how onCreateView measures the two heights.
     */
    private void showDetails(boolean value, boolean animate) {
        detalles.setVisibility(value ? View.VISIBLE : View.GONE);
        botonDetalles.setBackgroundColor(Manager.getManager().colors.getMainColorList().getDefaultColor());
        updateDetailsText();
        resumen.setVisibility(value ? View.GONE : View.VISIBLE);
        if (animate) {
            if (value) {
                Manager.getManager().slideView(botonDetalles, botonDetalles.getHeight(), detailsHeight);
            } else {
                Manager.getManager().slideView(botonDetalles, botonDetalles.getHeight(), resumeHeight);
            }
        }
    }

    /**
     * MapView needs its host to pass on each lifecycle call, as done here and in the overrides
     * that follow; the null check covers calls made before onViewCreated creates the view.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the map view together with the fragment.
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        // The position poll and the animation end with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the map state into the same bundle that onViewCreated passes back to
        // mapView.onCreate.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        // Returning true consumes marker taps, so the map neither centres on the marker nor opens
        // its info window.
        map.setOnMarkerClickListener(marker -> true);
        // Starts over the pick-up point at city zoom until the first reply moves the camera.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.orgLatitude,
                expediente.orgLongitude), 12f));
        // Every 10 seconds asks for the taxi position routed to a target point: the pick-up point
        // before collection, the destination afterwards, or the pick-up point again when there is
        // no destination. While the app is backgrounded no request is made, but the task still
        // reschedules itself, so polling resumes on return.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!Manager.getManager().isBackgrounded) {
                    switch (estado) {
                        case LOADING:
                            // In LOADING the phase is not yet known, so a route toward the pick-up
                            // point may not fit it and is not drawn.
                            uncertainPath = true;
                            SidusHelper.AppAskForTaxiPosition(contexto, expediente.orgLatitude, expediente.orgLongitude, RecorridoFragment.this);
                            break;
                        case TO_ORIGIN:
                            SidusHelper.AppAskForTaxiPosition(contexto, expediente.orgLatitude, expediente.orgLongitude, RecorridoFragment.this);
                            break;
                        case PICKING:
                        case TO_DESTINATION:
                        case STOPPING:
                            // Without a destination the request targets the pick-up point, whose
                            // route means nothing after pick-up.
                            if (!hasDestination) {
                                uncertainPath = true;
                            }
                            SidusHelper.AppAskForTaxiPosition(contexto, hasDestination ? expediente.dstLatitude : expediente.orgLatitude, hasDestination ? expediente.dstLongitude : expediente.orgLongitude, RecorridoFragment.this);
                            break;
                    }
                }
                handler.postDelayed(this, 10000);
            }
        };
        // Shows one of twelve frames every 250 ms, so a cycle lasts 3 seconds; the arrow is
        // visible on frames 3 to 5 and 9 to 11, blinking twice per cycle.
        runnableImagenes = new Runnable() {
            @Override
            public void run() {
                flecha.setVisibility(((animacionIconIndex >= 3 && animacionIconIndex < 6) || (animacionIconIndex >= 9 && animacionIconIndex < 12)) ? View.VISIBLE : View.INVISIBLE);
                if (estado == Status.PICKING) {
                    // While picking up, the person slides from -27.5 px at frame 0 (2.5 × (0 −
                    // 11)) to 0 at frame 11, and the arrow shrinks from 1 to 0.835 (1 − 11 ×
                    // 0.015).
                    persona.setTranslationX(2.5f * (animacionIconIndex - 11f));
                    persona.setScaleX(1);
                    flecha.setScaleX(1f - (animacionIconIndex * 0.015f));
                    flecha.setScaleY(1f - (animacionIconIndex * 0.015f));
                    if (animacionIconIndex < 11) {
                        animacionIconIndex++;
                    } else {
                        animacionIconIndex = 0;
                    }
                }
                if (estado == Status.STOPPING) {
                    // Dropping off mirrors this: the flipped person moves from 0 to -27.5 px, and
                    // the arrow, flipped on both axes by a negative scale, goes from −1 to −0.835.
                    persona.setTranslationX(-2.5f * animacionIconIndex);
                    persona.setScaleX(-1);
                    flecha.setScaleX(-1f + (animacionIconIndex * 0.015f));
                    flecha.setScaleY(-1f + (animacionIconIndex * 0.015f));
                    if (animacionIconIndex < 11) {
                        animacionIconIndex++;
                    } else {
                        animacionIconIndex = 0;
                    }
                }
                handler.postDelayed(this, 250);
            }
        };
        // Only the poll starts here, and its first request is sent at once.
        handler.post(runnable);
    }

    /**
     * Trip phases: LOADING while the phase cannot yet be told, TO_ORIGIN heading to pick-up,
     * PICKING near the pick-up point, TO_DESTINATION carrying the passenger, and STOPPING near the
     * destination.
     */
    private enum Status {LOADING, TO_ORIGIN, PICKING, TO_DESTINATION, STOPPING}

    /**
     * Current phase; only checkStatus and onCreateView assign it, while both runnables, getTaxi
     * and refreshRecorrido read it.
     */
    private Status estado;

    /**
     * Advances estado from currentPosition using great-circle distances in kilometres, then sets
     * the markers, camera and animation for the new phase. It needs currentPosition and map, so it
     * is only called from getTaxi after a position arrives. A zone is entered at a smaller radius
     * than it is left, so a taxi at the edge does not flip phases on every poll.
     */
    private Status checkStatus() {
        double restaRecogida = distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.orgLatitude, expediente.orgLongitude);
        double restaDestino = 0, enRuta;
        if (estado == Status.TO_ORIGIN || estado == Status.LOADING) {
            // Remembers the closest approach to the pick-up point, which is used later to notice
            // that the taxi has turned away from it.
            if (coordenadaMasCercana == null || (coordenadaMasCercana != null && distanciaEntreCoordenadas(coordenadaMasCercana.latitude, coordenadaMasCercana.longitude, expediente.orgLatitude, expediente.orgLongitude) > restaRecogida)) {
                coordenadaMasCercana = currentPosition;
            }
            // With multiplier 1, a taxi 0.08 km from the pick-up point becomes PICKING; at 0.11 km
            // it does not.
            if (restaRecogida < 0.1f * MULTIPLICADOR_RECOGIDA) {
                estado = Status.PICKING;
            }
        }
        // Only LOADING or TO_DESTINATION can enter STOPPING, and only with a destination; here
        // restaDestino holds the current distance to the destination.
        if ((estado == Status.LOADING || estado == Status.TO_DESTINATION) && hasDestination) {
            restaDestino = distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.dstLatitude, expediente.dstLongitude);
            if (restaDestino < 0.1f * MULTIPLICADOR_RECOGIDA) {
                estado = Status.STOPPING;
            }
        }
        // A taxi more than 0.2 km from the destination while stopping has left it, so the phase
        // restarts from LOADING with that point as the new reference.
        if (estado == Status.STOPPING && distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, expediente.dstLatitude, expediente.dstLongitude) > (0.2f * MULTIPLICADOR_RECOGIDA)) {
            estado = Status.LOADING;
            initialPosition = currentPosition;
        }
        // In LOADING the phase is guessed from progress since the reference position: enRuta is
        // how much closer to the pick-up point the taxi has come, and with a destination
        // restaDestino becomes how much closer to the destination it has come.
        if (estado == Status.LOADING) {
            if (initialPosition == null) {
                initialPosition = currentPosition;
            }

            enRuta = distanciaEntreCoordenadas(initialPosition.latitude, initialPosition.longitude, expediente.orgLatitude, expediente.orgLongitude) - restaRecogida;
            if (hasDestination) {
                restaDestino = distanciaEntreCoordenadas(initialPosition.latitude, initialPosition.longitude, expediente.dstLatitude, expediente.dstLongitude) - restaDestino;
            }
            // If the reference was 1.5 km from the pick-up point and the taxi is now 1.2 km away,
            // enRuta is 0.3 > 0.2, giving TO_ORIGIN. If it is now 1.65 km away (enRuta −0.15) and
            // 0.3 km nearer the destination, the result is TO_DESTINATION. Without a destination
            // restaDestino stays 0, so only moving more than 0.2 km away from the pick-up point
            // switches.
            if (enRuta > (0.2f * MULTIPLICADOR_RECOGIDA)) {
                estado = Status.TO_ORIGIN;
            } else if ((enRuta < (-0.1f * MULTIPLICADOR_RECOGIDA) && restaDestino > (0.1f * MULTIPLICADOR_RECOGIDA)) || enRuta < (-0.2f * MULTIPLICADOR_RECOGIDA)) {
                estado = Status.TO_DESTINATION;
            }
        } else if (estado == Status.PICKING && restaRecogida > 0.125f * MULTIPLICADOR_RECOGIDA) {
            estado = Status.TO_DESTINATION;
        } else if (estado == Status.TO_ORIGIN && coordenadaMasCercana != null && distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, coordenadaMasCercana.latitude, coordenadaMasCercana.longitude) > (0.35f * MULTIPLICADOR_RECOGIDA) && (!hasDestination || (distanciaEntreCoordenadas(coordenadaMasCercana.latitude, coordenadaMasCercana.longitude, expediente.dstLatitude, expediente.dstLongitude) - distanciaEntreCoordenadas(currentPosition.latitude, currentPosition.longitude, coordenadaMasCercana.latitude, coordenadaMasCercana.longitude)) > (0.35f * MULTIPLICADOR_RECOGIDA))) {
            uncertainPath = true;
            estado = Status.TO_DESTINATION;
        }
        // Decoded on every call; tintBitmap draws into a new bitmap, so this source stays
        // unchanged.
        Bitmap original = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.taxi_marker);
        // Outside the two animated phases the animation is stopped and the taxi marker is created
        // or moved, which guarantees taxiMarker is non-null in the TO_ORIGIN and TO_DESTINATION
        // branches below.
        if (estado != Status.PICKING && estado != Status.STOPPING) {
            if (handler.hasCallbacks(runnableImagenes)) {
                animacion.setVisibility(View.GONE);
                handler.removeCallbacks(runnableImagenes);
            }
            animacionIconIndex = 0;
            if (taxiMarker == null) {
                taxiMarker = map.addMarker(new MarkerOptions()
                        .position(currentPosition)
                        .title("Taxi")
                        .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(original, Color.parseColor(Manager.getManager().colors.secondaryColor)))));
            } else {
                taxiMarker.setPosition(currentPosition);

            }
        }
        switch (estado) {
            case TO_ORIGIN:
                // Adds the pick-up marker once and colours the taxi with the secondary colour.
                if (originMarker == null) {
                    Bitmap marker = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.person_marker);
                    originMarker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(expediente.orgLatitude, expediente.orgLongitude))
                            .title("Taxi")
                            .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(marker, Color.parseColor(Manager.getManager().colors.aux1Color)))));
                }
                taxiMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tintBitmap(original, Color.parseColor(Manager.getManager().colors.secondaryColor))));
                if (handler.hasCallbacks(runnableImagenes)) {
                    animacion.setVisibility(View.GONE);
                    handler.removeCallbacks(runnableImagenes);
                }
                break;
            case PICKING:
                // Zooms in on the pick-up point and replaces the taxi marker with the overlay
                // animation, which is started only once, from frame 0.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.orgLatitude, expediente.orgLongitude), 17));
                if (taxiMarker != null) {
                    taxiMarker.remove();
                    taxiMarker = null;
                }
                if (!handler.hasCallbacks(runnableImagenes)) {
                    animacion.setVisibility(View.VISIBLE);
                    animacionIconIndex = 0;
                    handler.post(runnableImagenes);
                }
                break;
            case TO_DESTINATION:
                // With an uncertain route, asks again for a position routed to the destination.
                // getTaxi clears the flag after the current reply, so the answer to this request
                // has its route drawn and the check it triggers adds the marker.
                if (destinationMarker == null && hasDestination) {
                    if (uncertainPath) {
                        SidusHelper.AppAskForTaxiPosition(contexto, expediente.dstLatitude, expediente.dstLongitude, this);
                    } else {
                        Bitmap marker = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.goal_marker);
                        destinationMarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(expediente.dstLatitude, expediente.dstLongitude))
                                .title("Taxi")
                                .icon(BitmapDescriptorFactory.fromBitmap(tintBitmap(marker, Color.parseColor(Manager.getManager().colors.aux2Color)))));
                    }
                }
                // The pick-up marker goes and the camera follows the taxi at zoom 17; getTaxi may
                // then refit the camera to the drawn route.
                if (originMarker != null) {
                    originMarker.remove();
                    originMarker = null;
                }
                if (!handler.hasCallbacks(runnableImagenes)) {
                    animacion.setVisibility(View.GONE);
                    handler.post(runnableImagenes);
                }
                taxiMarker.setIcon(BitmapDescriptorFactory.fromBitmap(tintBitmap(original, Color.parseColor(Manager.getManager().colors.aux1Color))));
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(taxiMarker.getPosition().latitude, taxiMarker.getPosition().longitude), 17));
                if (handler.hasCallbacks(runnableImagenes)) {
                    handler.removeCallbacks(runnableImagenes);
                }
                break;
            case STOPPING:
                // Mirrors PICKING at the destination point.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(expediente.dstLatitude, expediente.dstLongitude), 17));
                if (taxiMarker != null) {
                    taxiMarker.remove();
                    taxiMarker = null;
                }
                if (!handler.hasCallbacks(runnableImagenes)) {
                    animacion.setVisibility(View.VISIBLE);
                    animacionIconIndex = 0;
                    handler.post(runnableImagenes);
                }
                break;
            default:
                // In LOADING only the taxi stays on the map; pick-up and destination markers and
                // the animation are cleared.
                if (originMarker != null) {
                    originMarker.remove();
                }
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                originMarker = null;
                destinationMarker = null;
                if (handler.hasCallbacks(runnableImagenes)) {
                    handler.removeCallbacks(runnableImagenes);
                }
        }
        return estado;
    }


    /**
     * SRC_IN keeps the source's alpha and paints every visible pixel in the given colour, giving a
     * single-colour silhouette as a new ARGB_8888 bitmap of the same size.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Recolours the white pixels of three layers and stacks them on a canvas the size of first,
     * with third at the bottom and second on top; parts of a layer outside that canvas are cut
     * off.
     */
    public static Bitmap tintLayeredBitmap(Bitmap first, int firstColor, Bitmap second, int secondColor, Bitmap third, int thirdColor) {
        Bitmap resultBitmap = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(resultBitmap);
        Bitmap thirdBmp = replaceColor(third, Color.WHITE, thirdColor);
        c.drawBitmap(thirdBmp, 0, 0, null);
        Bitmap firstBmp = replaceColor(first, Color.WHITE, firstColor);
        c.drawBitmap(firstBmp, 0, 0, null);
        Bitmap secondBmp = replaceColor(second, Color.WHITE, secondColor);
        c.drawBitmap(secondBmp, 0, 0, null);
        return resultBitmap;
    }

    /**
     * Compares only red, green and blue, so white pixels of any transparency match; a match takes
     * targetColor's RGB but keeps its own alpha. For example, with white replaced by red, a
     * half-transparent white pixel becomes half-transparent red. A null source gives null, and the
     * result keeps the source's bitmap config.
     */
    public static Bitmap replaceColor(Bitmap src, int fromColor, int targetColor) {
        if (src == null) {
            return null;
        }
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = new int[width * height];
        // Get pixels
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int x = 0; x < pixels.length; ++x) {
            pixels[x] = (Color.red(pixels[x]) == Color.red(fromColor) && Color.green(pixels[x]) == Color.green(fromColor) && Color.blue(pixels[x]) == Color.blue(fromColor)) ? Color.argb(Color.alpha(pixels[x]), Color.red(targetColor), Color.green(targetColor), Color.blue(targetColor)) : pixels[x];
        }
        // Create result bitmap output
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        // Set pixels
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds the MapView in code with all gestures off and adds it at index 0, so the card's
        // other children are drawn over it.
        GoogleMapOptions options = new GoogleMapOptions();
        options.useViewLifecycleInFragment(true).tiltGesturesEnabled(false).zoomGesturesEnabled(false).scrollGesturesEnabled(false).rotateGesturesEnabled(false);
        mapView = new MapView(contexto, options);
        mapHolder = view.findViewById(R.id.map);
        mapHolder.addView(mapView, 0);
        // Saves the card's shadow colour and elevation before getTaxi tints them for the pick-up
        // and drop-off highlights.
        mapHolderShadow = mapHolder.getOutlineSpotShadowColor();
        cardElevation = mapHolder.getCardElevation();
        mapView.getMapAsync(this);
        mapView.onCreate(savedInstanceState);
        // The callback is tied to the view lifecycle, so it stops intercepting back presses when
        // the view is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back navigation is disabled on this screen
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    @Override
    public void refreshRecorrido(String name, List<LatLng> list) {
        if (path != null) {
            path.remove();
        }
        if (list.size() > 0) {
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(list)
                    .color(Color.parseColor((estado == Status.TO_ORIGIN) ? Manager.getManager().colors.aux1Color : (estado == Status.TO_DESTINATION) ? Manager.getManager().colors.aux2Color : Manager.getManager().colors.secondaryColor)).width(9);
            path = map.addPolyline(polylineOptions);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            list.forEach(point -> builder.include(point));
            LatLngBounds bounds = builder.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 135));
        }
    }


    @Override
    public void getTaxi(String origin, SidusAppTaxiEntity result) {
        // An answer that arrives after the screen has gone is dropped, so it starts nothing again.
        if (!isAdded())
            return;
        if (result == null) {
            // Shows the connection error without replacing an alert that is already on screen.
            if (alertWindow.getVisibility() == View.GONE) {
                alertConfirm.setVisibility(View.GONE);
                alertWindow.setVisibility(View.VISIBLE);
                tituloAlert.setText(R.string.FollowModalConnectionError_Title);
                textoAlert.setText(R.string.FollowModalConnectionError_Text);
            }
            return;
        } else {
            // Hides only the connection error, recognised by its hidden confirm button; the
            // service-changed alert stays until it is confirmed.
            if (alertWindow.getVisibility() == View.VISIBLE && alertConfirm.getVisibility() == View.GONE) {
                alertWindow.setVisibility(View.GONE);
            }
        }
        currentPosition = new LatLng(result.resourceEntity.resourceLatitude, result.resourceEntity.resourceLongitude);
        // A resource state other than 1 ends the follow-up: 5 opens the cancellation window and
        // any other value opens the rating window. Both paths stop polling and clear the route,
        // markers and animation, and the window's buttons then reload the services.
        if (result.resourceEntity.state != 1) {
            if (result.resourceEntity.state == 5) {
                cancelledWindow.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnable);
                if (path != null) {
                    path.remove();
                }
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                if (originMarker != null) {
                    originMarker.remove();
                }
                if (taxiMarker != null) {
                    taxiMarker.remove();
                }
                originMarker = null;
                destinationMarker = null;
                if (handler.hasCallbacks(runnableImagenes)) {
                    handler.removeCallbacks(runnableImagenes);
                }
            } else {
                rateWindow.setVisibility(View.VISIBLE);
                handler.removeCallbacks(runnable);
                if (path != null) {
                    path.remove();
                }
                if (destinationMarker != null) {
                    destinationMarker.remove();
                }
                if (originMarker != null) {
                    originMarker.remove();
                }
                if (taxiMarker != null) {
                    taxiMarker.remove();
                }
                originMarker = null;
                destinationMarker = null;
                if (handler.hasCallbacks(runnableImagenes)) {
                    handler.removeCallbacks(runnableImagenes);
                }
            }
            return;
        } else if (result.resourceEntity.carState != 1 && result.resourceEntity.carState != 2) {
            rateWindow.setVisibility(View.VISIBLE);
            handler.removeCallbacks(runnable);
            if (path != null) {
                path.remove();
            }
            if (destinationMarker != null) {
                destinationMarker.remove();
            }
            if (originMarker != null) {
                originMarker.remove();
            }
            if (taxiMarker != null) {
                taxiMarker.remove();
            }
            originMarker = null;
            destinationMarker = null;
            if (handler.hasCallbacks(runnableImagenes)) {
                handler.removeCallbacks(runnableImagenes);
            }
            return;
        }
        // The phase must be updated first, because the texts and route handling below depend on
        // estado.
        checkStatus();
        // Driver, car and licence texts are filled once, from the first reply that gets this far;
        // only the first word of the driver's name is shown.
        if (nombre.getText().length() == 0) {
            nombre.setText(contexto.getString(R.string.Follow_Name) + " " + result.resourceEntity.nameDriver.split(" ")[0]);
        }
        if (coche.getText().length() == 0) {
            coche.setText(contexto.getString(R.string.Follow_Car) + " " + result.resourceEntity.carMark + " " + result.resourceEntity.carModel);
        }
        if (puerta.getText().length() == 0) {
            puerta.setText(contexto.getString(R.string.Follow_Licence) + " " + result.resourceEntity.idCar);
        }
        nombre.setTextColor(Manager.getManager().colors.getText2ColorList());
        coche.setTextColor(Manager.getManager().colors.getText2ColorList());
        puerta.setTextColor(Manager.getManager().colors.getText2ColorList());
        switch (estado) {
            case LOADING:
                tituloDetalles.setText(contexto.getString(R.string.Follow_Loading));
                break;
            case TO_ORIGIN:
                // routingTimeToService is divided by 60000 and shown as minutes, so 540000 gives
                // 9; the distance is shown with two decimals.
                tituloDetalles.setText(contexto.getString(R.string.Follow_Waiting) + " " + result.resourceEntity.routingTimeToService / 60000 + contexto.getString(R.string.min) + " (" + String.format("%.2f", result.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km) + ")");
                mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                mapHolder.setCardElevation(cardElevation);
                break;
            case PICKING:
                tituloDetalles.setText(contexto.getString(R.string.Follow_Picking));
                // Pick-up and drop-off tint the card's shadow with the phase colour; the travel
                // phases restore the saved shadow and elevation.
                mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux1Color));
                break;
            case TO_DESTINATION:
                if (hasDestination) {
                    tituloDetalles.setText(contexto.getString(R.string.Follow_DurationAprox) + " " + result.resourceEntity.routingTimeToService / 60000 + contexto.getString(R.string.min) + " (" + String.format("%.2f", result.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km) + ")");
                } else {
                    tituloDetalles.setText(contexto.getString(R.string.Follow_Recorrido) + " " + String.format("%.2f", result.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));
                }
                mapHolder.setOutlineSpotShadowColor(mapHolderShadow);
                mapHolder.setCardElevation(cardElevation);
                break;
            case STOPPING:
                tituloDetalles.setText(contexto.getString(R.string.Follow_Dropping));
                mapHolder.setOutlineSpotShadowColor(Color.parseColor(Manager.getManager().colors.aux2Color));
                break;
        }

        // Without a destination, the distance is labelled as travelled from the pick-up point;
        // otherwise it is labelled as remaining.
        if (estado == Status.TO_DESTINATION && !hasDestination) {
            kilometro.setText(contexto.getString(R.string.Follow_DistanceFrom) + " " + String.format("%.2f", result.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));
        } else {
            kilometro.setText(contexto.getString(R.string.Follow_DistanceTo) + " " + String.format("%.2f", result.resourceEntity.routingDistanceToService) + contexto.getString(R.string.km));
        }
        // The route arrives as a LINESTRING with longitude first. Stripping the wrapper and
        // parentheses and splitting on commas gives one "lon lat" string per point.
        String[] coordenadas = result.resourceEntity.route.replace("LINESTRING (", "").replace(")", "").split(",");
        // The route is drawn only in the two travel phases, and only when this reply's route is
        // not marked uncertain.
        if ((estado == Status.TO_ORIGIN || estado == Status.TO_DESTINATION) && !uncertainPath) {
            ArrayList<LatLng> list = new ArrayList<>();
            for (String coor : coordenadas) {
                if (!coor.isEmpty()) {
                    String[] loc = coor.trim().split(" ");
                    // Skips blank parts and EMPTY tokens; each kept point is swapped into
                    // LatLng(lat, lon), so "1.5 40.2" becomes latitude 40.2, longitude 1.5.
                    if (!loc[0].isEmpty() && !loc[0].equalsIgnoreCase("EMPTY") && !loc[1].isEmpty() && !loc[1].equalsIgnoreCase("EMPTY")) {
                        list.add(new LatLng(Double.parseDouble(loc[1]), Double.parseDouble(loc[0])));
                    }
                }
            }
            refreshRecorrido("Taxi", list);
        } else {
            if (estado == Status.LOADING) {
                // In LOADING no route frames the map, so the camera centres on the taxi at zoom
                // 15.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, 15));
            }
            if (path != null) {
                path.remove();
            }
        }
        // Clears the flag after one reply, so the following reply's route is drawn again unless
        // the poll sets it anew.
        uncertainPath = false;
    }

    /**
     * Haversine great-circle distance in kilometres on a sphere of radius 6371 km. For example,
     * 0.001° of latitude is 1.745e-5 rad, about 0.111 km, just outside the 0.1 km pick-up radius.
     */
    private double distanciaEntreCoordenadas(double lat1, double lon1, double lat2, double lon2) {
        double radioTierraKm = 6371;
        double dLat = degreesToRadians(lat2 - lat1);
        double dLon = degreesToRadians(lon2 - lon1);
        lat1 = degreesToRadians(lat1);
        lat2 = degreesToRadians(lat2);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return radioTierraKm * c;
    }

    @Override
    public void refreshAppServices(SidusAppServicesEntity entity) {
        if (entity != null) {
            if (entity.expedientList != null && entity.expedientList.size() > 0) {
                Manager.getManager().user.immediateServices = entity.expedientList;
            } else {
                Manager.getManager().user.immediateServices.clear();
            }
            if (entity.servedExpedientList != null && entity.servedExpedientList.size() > 0) {
                Manager.getManager().user.servedServices = entity.servedExpedientList;
            } else {
                Manager.getManager().user.servedServices.clear();
            }
            if (entity.programmedExpedientList != null && entity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = entity.programmedExpedientList;
                Collections.sort(Manager.getManager().user.programmedServices);
            } else {
                Manager.getManager().user.programmedServices.clear();
            }
        }
        NavHostFragment.findNavController(RecorridoFragment.this).navigate(R.id.action_recorridoFragment_to_direccionesFragment);
    }

    private double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }
}
