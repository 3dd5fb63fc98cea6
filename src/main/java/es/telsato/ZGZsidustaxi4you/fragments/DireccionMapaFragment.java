/*
 * Lets the user pick an address by moving a map under a marker. When the camera stops, a short
 * timer asks SidusHelper for the street at the camera target, and the reply arrives in getStreet,
 * which fills the shared address object and shows its text once no other lookup is pending. The
 * "tag" argument picks the toolbar title, the marker color, where the starting address comes from
 * and where the confirmed one is stored. setLoaded and SetCursorLoading switch between a loading
 * look and a ready look, and the ready look gates confirmAddress. The MapView is built in
 * onViewCreated and gets each lifecycle call forwarded to it.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import es.telsato.ZGZsidustaxi4you.tools.Rotate3dAnimation;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

public class DireccionMapaFragment extends Fragment implements SidusHelper.SyncAppGetStreetFromGPS, OnMapReadyCallback {

    private Context contexto;
    private TextInputLayout DireccionTextView;
    private MapView mapView;
    private GoogleMap map;
    private FrameLayout full_marker;
    private ImageView pos_cursor;
    private ImageView markerImg;

    private ImageView loadingBackground;
    private ImageView loading;
    private Button acceptButton;
    private LinearLayout roundedBgLayout;
    /**
     * True once a timer has fired a lookup, and reset to false by a user gesture. The idle
     * listener starts a new lookup only while it is false, so the recentering animation in
     * getStreet does not start another lookup when it ends.
     */
    boolean searching;
    /**
     * Counts lookups in flight: the timer increments it and getStreet decrements it. Every reply
     * writes into address, but only the reply that brings the count back to 0 ends loading.
     */
    int searchs;
    /**
     * Set in onCreateView from the arguments or from a fallback position, changed in place by
     * getStreet, and stored as this same object by confirmAddress.
     */
    private Address address = null;
    /**
     * Marker and cursor tint: the secondary color unless the tag is Origen or Destino, which use
     * the aux1 and aux2 colors.
     */
    private ColorStateList color = Manager.getManager().colors.getSecondaryColorList();
    /**
     * Stays null until the first camera idle, which gives that first lookup a 0 ms delay; later
     * idles wait 500 ms. Each camera move start cancels it, so a pending lookup never runs for a
     * stale position.
     */
    private CountDownTimer timer = null;
    private Handler dotsHandler = new Handler();
    Runnable dotsRunnable = null;
    /**
     * Cycles "", ".", "..", "..." and then back to "" as the loading runnable runs.
     */
    String dots = "";
    /**
     * Shared by onCreateView and setLoaded, so the loading icon always restarts the same animation
     * instance.
     */
    Rotate3dAnimation rotateAnimation = new Rotate3dAnimation(-25.0f,25.0f,30.0f,0.5f,0.5f, false);
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the MapView, for permission checks and for the strings in the dots runnable.
        contexto = context;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mapa_direccion_v2, container, false);
        this.DireccionTextView = view.findViewById(R.id.DireccionOrigen);
        this.loadingBackground = view.findViewById(R.id.spinner_background);
        this.loading = view.findViewById(R.id.image_loading);
        this.acceptButton = view.findViewById(R.id.acceptButton);
        this.full_marker = view.findViewById(R.id.full_marker);
        this.pos_cursor = view.findViewById(R.id.pos_cursor);
        this.markerImg = view.findViewById(R.id.marker);
        roundedBgLayout = view.findViewById(R.id.rounded_bg);
        // The cast needs rounded_bg's background to be a shape drawable. The stroke is 2 px in the
        // main color, and the fill is white with alpha 0xEB.
        GradientDrawable backgroundDrawable = (GradientDrawable) roundedBgLayout.getBackground();
        backgroundDrawable.setStroke(2, Manager.getManager().colors.getMainColorList());
        backgroundDrawable.setColor(Color.parseColor("#EBFFFFFF"));
        roundedBgLayout.setBackground(backgroundDrawable);

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        // The toolbar arrow and the system back press both go through goBack.
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> goBack());

        pos_cursor.setVisibility(View.GONE);

        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                DireccionTextView.getEditText().setText(contexto.getString(R.string.Map_Loading) + dots);
                // The text is set before the dots advance, so every 500 ms it shows Loading, then
                // Loading., Loading.., Loading..., and then starts over.
                dots = dots.length() < 3 ? dots += "." : "";
                // Reposts itself until setLoaded(true) or the view's end removes it.
                dotsHandler.postDelayed(this, 500);
            }
        };

        this.acceptButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // The button, the rounded panel and the text field all confirm; confirmAddress itself
        // decides whether a confirm is allowed yet.
        this.acceptButton.setOnClickListener(v -> confirmAddress());
        this.roundedBgLayout.setOnClickListener(v -> confirmAddress());
        this.DireccionTextView.getEditText().setOnClickListener(v -> confirmAddress());


        rotateAnimation.setInterpolator(new LinearInterpolator());

        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.REVERSE);

        // setLoaded(false) below sees that this animation is already attached and does not start
        // it again.
        loading.startAnimation(rotateAnimation);
        this.DireccionTextView.getEditText().setText(contexto.getString(R.string.Map_Loading) + dots);
        this.DireccionTextView.getEditText().setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));

        if (getArguments() != null) {
            String tag = getArguments().getString("tag");
            Gson gson = new Gson();
            // The tag argument must be present, because a switch on a null String throws
            // NullPointerException. An unlisted tag leaves address null, so the fallback below
            // applies.
            switch(tag) {
                case "Origen":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleOrigin));
                    color = Manager.getManager().colors.getAux1ColorList();
                    address = getArguments().containsKey("address") ? gson.fromJson(getArguments().getString("address"), Address.class) : null;
                    break;
                case "Destino":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleDestination));
                    color = Manager.getManager().colors.getAux2ColorList();
                    address = getArguments().containsKey("address") ? gson.fromJson(getArguments().getString("address"), Address.class) : null;
                    break;
                case "work":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleWork));
                    // For work, home and fav, the "address" argument holds a whole UserAddresses
                    // JSON, and only the matching field is edited here.
                    UserAddresses userAddress_w = gson.fromJson(getArguments().getString("address"), UserAddresses.class);
                    address = getArguments().containsKey("address") ? userAddress_w.workAddress : null;
                    break;
                case "home":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleHome));
                    UserAddresses userAddress_h = gson.fromJson(getArguments().getString("address"), UserAddresses.class);
                    address = getArguments().containsKey("address") ? userAddress_h.houseAddress : null;
                    break;
                case "fav":
                    Manager.getManager().toolbar.setTitle(getString(R.string.Map_NavbarTitleFavourite));
                    UserAddresses userAddress_f = gson.fromJson(getArguments().getString("address"), UserAddresses.class);
                    address = getArguments().containsKey("address") ? userAddress_f.favouriteAddress : null;
                    break;
            }

            // An address that is absent or fails its own check is replaced by a new one. It is
            // placed at the GPS fix if both coordinates are nonzero and location permission is
            // granted, otherwise at the central's default coordinates parsed from strings.
            if (address == null || !address.checkAddress()) {
                address = new Address();
                if ((Manager.getManager().gpsLocation.latitude != 0 && Manager.getManager().gpsLocation.longitude != 0) && (Manager.getManager().permissions.LOCATION == PackageManager.PERMISSION_GRANTED)) {
                    address.latitude = Manager.getManager().gpsLocation.latitude;
                    address.longitude = Manager.getManager().gpsLocation.longitude;
                } else {
                    address.latitude = Double.parseDouble(Manager.getManager().central.defaultLatitude);
                    address.longitude = Double.parseDouble(Manager.getManager().central.defaultLongitude);
                }
            }
        } else {
            NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment);
        }
        loadingBackground.setVisibility(View.GONE);
        loading.setImageTintList(Manager.getManager().colors.getMainColorList());
        markerImg.setBackgroundTintList(color);
        pos_cursor.setImageTintList(color);
        // The view starts in the loading state and stays there until the first lookup reply comes
        // back.
        setLoaded(false);

        return view;
    }

    private void confirmAddress() {
        // The icon tint works as the ready flag: setLoaded(true) sets it to black, and
        // setLoaded(false) sets it to the main color.
        if (loading.getImageTintList() != ColorStateList.valueOf(Color.BLACK)){
            return;
        }

        // This also rejects empty text and text that still shows the loading placeholder.
        if (!DireccionTextView.getEditText().getText().toString().isEmpty() && !DireccionTextView.getEditText().getText().toString().startsWith(contexto.getString(R.string.Map_Loading))){
            Gson gson = new Gson();
            Bundle bundle = getArguments();
            String tag = getArguments().getString("tag");
            // A UserAddresses object is decoded only for tags other than Origen and Destino, and
            // only when an address argument exists; otherwise it is null.
            UserAddresses userAddress = getArguments().containsKey("address") &&!tag.equalsIgnoreCase("Origen") && !tag.equalsIgnoreCase("Destino") ? gson.fromJson(getArguments().getString("address"), UserAddresses.class) : null;
            switch(tag) {
                case "Origen":
                    // Origen and Destino write straight into Manager's shared fields and go back
                    // to the address list with no bundle.
                    Manager.getManager().origenAddress = this.address;
                    break;
                case "Destino":
                    Manager.getManager().destinationAddress = this.address;
                    break;
                case "work":
                    userAddress.workAddress = this.address;
                    break;
                case "home":
                    userAddress.houseAddress = this.address;
                    break;
                case "fav":
                    userAddress.favouriteAddress = this.address;
                    break;
            }

            if (tag.equalsIgnoreCase("Origen") || tag.equalsIgnoreCase("Destino")){
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment);
            } else {
                // The bundle is the fragment's own arguments object, so the updated JSON replaces
                // "address" in place before it goes to the registration screen.
                bundle.putString("address",gson.toJson(userAddress));
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_registroDireccionesFragment, bundle);
            }
           }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GoogleMapOptions options = new GoogleMapOptions();
        options.useViewLifecycleInFragment(true);
        // Tilt is off so the camera stays flat. The view is added at index 0, so it draws beneath
        // any other children of the map frame.
        options.tiltGesturesEnabled(false);

        mapView = new MapView(contexto, options);
        FrameLayout map = view.findViewById(R.id.map);
        map.addView(mapView, 0);

        mapView.getMapAsync(this);
        mapView.onCreate(savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        // Tied to the view lifecycle owner, so the callback is removed when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

// Lifecycle Handlers for Map
    @Override public void onStart() {
        super.onStart();
        // mapView stays null until onViewCreated builds it, so each forwarding call checks it
        // first.
        if (mapView != null)
            mapView.onStart();
    }
    @Override public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }
    @Override public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }
    @Override public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }
    // The loading dots stop with the view, and each view's map is destroyed with it, as a new
    // view builds its own.
    @Override public void onDestroyView() {
        super.onDestroyView();
        dotsHandler.removeCallbacks(dotsRunnable);
        if (mapView != null)
            mapView.onDestroy();
    }
    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }
    @Override public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    /**
     * If returnToMap is true it goes to the address list, otherwise to the registration screen,
     * passing the same arguments along. With no arguments the back press is consumed and nothing
     * happens.
     */
    private void goBack() {
        Bundle bundle = getArguments();
        if (getArguments() != null) {
            if (getArguments().containsKey("returnToMap") && getArguments().getBoolean("returnToMap")){
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_direccionesFragment, bundle);
            } else {
                NavHostFragment.findNavController(this).navigate(R.id.action_direccionMapaFragment_to_registroDireccionesFragment, bundle);
            }
        }
    }

    @Override
    public void getStreet(String tag, String full_address, String address, Double latitud, Double longitud, String localidad, String portal) {
        // The address parameter shadows the field, so the field is reached through this.address.
        searchs--;
        this.address.latitude = latitud;
        this.address.longitude = longitud;
        // Removes each parenthesized group that has no nested parentheses, then trims. For
        // example, "Calle Mayor 5 (Zaragoza)" becomes "Calle Mayor 5".
        this.address.address = full_address.replaceAll("\\([^()]*\\)", "").trim();
        this.address.city = localidad;
        // Drops the first two characters when the short address begins with a dot. For example, ".
        // Calle Mayor" becomes "Calle Mayor".
        if (address.startsWith(".")) address = address.substring(2);
        this.address.shortAddress = address;
        this.address.number = portal;
        this.address.ip = "";

        // This runs only if no gesture came in since the lookup and no lookup is still pending. It
        // recenters at the current zoom over 500 ms and then shows the result. If the animation is
        // canceled, the view stays loading until the next idle starts a lookup.
        if (searching && searchs == 0) {
            this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), this.map.getCameraPosition().zoom), 500, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    SetCursorLoading(false);
                    DireccionTextView.getEditText().setText(DireccionMapaFragment.this.address.address);
                }
                @Override
                public void onCancel() {
                }
            });
        }

    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.map = googleMap;
        // The my-location layer is shown only for Origen and Destino, and only when both fine and
        // coarse location permissions are granted.
        if (getArguments() != null && (getArguments().getString("tag").equalsIgnoreCase("Origen") || getArguments().getString("tag").equalsIgnoreCase("Destino"))) {
            if (ActivityCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.map.setMyLocationEnabled(true);
            }
        }
        // This first move causes a move-started call that is not a gesture, then an idle call.
        // That idle runs the first lookup with a 0 ms timer.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.latitude, address.longitude), 16));
        // Every move start, including the one from getStreet's recentering, cancels the pending
        // timer and shows loading. Only user gestures clear searching.
        this.map.setOnCameraMoveStartedListener(reason -> {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                searching = false;
            }

            if (timer != null) {
                timer.cancel();
            }
            SetCursorLoading(true);
        });

        this.map.setOnCameraIdleListener(() -> {
            if (!searching) {
                // The delay is 0 ms on the first idle and 500 ms after that. The 250 ms ticks do
                // nothing.
                timer = new CountDownTimer((timer == null ? 0 : 500), 250) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        searchs++;
                        searching = true;
                        // The reply comes back to getStreet.
                        searchStreet(map.getCameraPosition().target);
                    }
                }.start();
            }
        });
    }

    /**
     * While loading, the marker is lifted 25 px and the position cursor below it is shown; both go
     * back when loading ends.
     */
    private void SetCursorLoading(boolean loading) {
        setLoaded(!loading);
        this.full_marker.setTranslationY(loading ? -25f : 0f);
        this.pos_cursor.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Ready state: black icon and text, animation and dots stopped, main-color button. Loading
     * state: dots running, spinning icon in the main color, disabled-color button.
     */
    private void setLoaded(boolean loaded) {
        if (loaded) {
            this.DireccionTextView.setVisibility(View.VISIBLE);
            this.loading.setImageResource(R.drawable.icon_user);
            this.DireccionTextView.getEditText().setTextColor(Color.BLACK);
            this.loading.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            this.loading.clearAnimation();
            this.acceptButton.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
            dotsHandler.removeCallbacks(dotsRunnable);
            dots = "";
        } else {
            // This check keeps the runnable from being posted twice, which would make the dots
            // advance twice as fast.
            if (!dotsHandler.hasCallbacks(dotsRunnable)) {
                dots = "";
                dotsHandler.post(dotsRunnable);
            }
            this.DireccionTextView.getEditText().setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
            this.loading.setImageTintList(Manager.getManager().colors.getMainColorList());
            this.loading.setImageResource(R.drawable.zgz42);
            this.loading.setVisibility(View.VISIBLE);
            // setLoaded(true) clears the animation, so it is restarted only when none is attached.
            if (this.loading.getAnimation() == null){
                this.loading.startAnimation(rotateAnimation);
            }
            this.acceptButton.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        }
    }

    private void searchStreet(LatLng latLng) {
        // The tag is passed through, and this fragment receives the reply in getStreet.
        SidusHelper.AppGetStreetFromGPS(contexto, latLng.latitude, latLng.longitude, this.getArguments().getString("tag"), this);
    }

}
