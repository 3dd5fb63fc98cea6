/*
 * Shows an animated splash screen while it loads the app configuration from the server, copies it
 * into the shared Manager singleton, and then moves once to the right next screen. onViewCreated
 * starts the animations and requests the configuration. Its callback, refreshAppConfiguration,
 * either opens the error screen or fills Manager, sets up the payment library and starts the logo
 * download. It then asks for the user's services when a phone is stored, with refreshAppServices
 * as the callback. loadUserData polls the slider images each second and sets Manager.loaded.
 * Navigation waits for both data and images, and the navigatedNext flag, shared by navigateNext,
 * goToError and onDestroy, stops a second navigation.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.redsys.tpvvinapplibrary.TPVVConfiguration;
import com.redsys.tpvvinapplibrary.TPVVConstants;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppConfigurationEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import es.telsato.ZGZsidustaxi4you.tools.Rotate3dAnimation;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import es.telsato.ZGZsidustaxi4you.widget.SliderItem;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

/**
 * Acts as the listener for both server requests, so their results come back into this fragment's
 * callbacks.
 */
public class SplashScreenFragment extends Fragment implements SidusHelper.SyncAppConfigurationListener, SidusHelper.SyncAppServicesListener {

    /**
     * Context kept from onAttach; the callbacks use it for string resources and the "preferences"
     * SharedPreferences file.
     */
    private Context contexto;
    private TextView title;
    private ConstraintLayout cLayout;
    /**
     * Set to true in onViewCreated right after the title animation is attached, not when it ends;
     * refreshAppServices checks it before navigating.
     */
    private boolean loadedAnimation;
    /**
     * Becomes true once the services response is handled or no phone is stored; the tap handler
     * and the image-polling runnable both require it.
     */
    private boolean loadedData;
    Runnable delayedNavigateRunnable;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    Handler handler = new Handler();
    /**
     * Guards against navigating twice: navigateNext and goToError return early once it is set, and
     * onDestroy sets it so that late callbacks cannot navigate.
     */
    private boolean navigatedNext;
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        contexto = ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash_screen_v2, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Back press closes the whole activity instead of popping the splash; the callback is tied
        // to the view lifecycle, so it is removed with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        });

        ImageView logo = view.findViewById(R.id.logo_telsato);
        cLayout = view.findViewById(R.id.window);
        title = view.findViewById(R.id.title);

        // The Manager value must be a string that Color.parseColor accepts, such as "#RRGGBB", or
        // the call throws IllegalArgumentException.
        cLayout.setBackgroundColor(Color.parseColor(Manager.getManager().splashBackgroundColor));

        logo.setImageDrawable(getResources().getDrawable(Manager.getManager().splashLogo, null));
        // The title slides in from 750 pixels to the left to its laid-out position over 1750 ms.
        TranslateAnimation anim=new TranslateAnimation(-750,0,0,0);
        anim.setDuration(1750);
        title.setAnimation(anim);
        // Shadow with radius 5, offset 4 by 4, and colour 0x77000000, a semi-transparent black.
        title.setShadowLayer(5,4,4,0x77000000);

        loadedAnimation = true;

        // With a linear interpolator and infinite REVERSE repeats, the logo plays forward and then
        // backward again and again, 650 ms for each pass.
        Rotate3dAnimation rotation = new Rotate3dAnimation(-15, 15, 450, 900, 0.5f, false);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(650);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.REVERSE);
        logo.startAnimation(rotation);

        // si se clicka antes de terminar de cargar y ha cargado los datos y las imagenes se pasa a información
        cLayout.setOnClickListener(v -> {
            // A tap before both flags are true does nothing; a pending runnable is cancelled so it
            // cannot fire after this navigation.
            if (loadedData && Manager.getManager().loaded)
            {
                if (handler.hasCallbacks(delayedNavigateRunnable))
                    handler.removeCallbacks(delayedNavigateRunnable);
                navigateNext();
            }
        });

        // Starts the asynchronous configuration request, whose result arrives in
        // refreshAppConfiguration.
        SidusHelper.GetAppConfiguration(contexto, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler.hasCallbacks(delayedNavigateRunnable))
            handler.removeCallbacks(delayedNavigateRunnable);
        // Marking navigation as done stops a services response or image poll that finishes after
        // destruction from navigating this fragment.
        navigatedNext = true;

    }

    @Override
    public void refreshAppConfiguration(SidusAppConfigurationEntity appConfigurationEntity) {
        boolean noConnection = false;
        String errorText = "";

        // A null entity, or one with no centre name, no logo URL and both service modes at 0,
        // counts as a failed connection, so the error screen offers a retry.
        if (appConfigurationEntity == null
                || (appConfigurationEntity.centralName == null && appConfigurationEntity.logoUrl == null
                && appConfigurationEntity.immediateActive == 0
                && appConfigurationEntity.programmedActive == 0)) {
            //SIN CONEXION: ERROR sin conexion
            noConnection = true;
            errorText = contexto.getString(R.string.ErrorConnectionMessage);
        } else {
            // The server answered but neither immediate nor programmed service is active, so the
            // same message is shown with retry set to false.
            if (appConfigurationEntity.immediateActive == 0 && appConfigurationEntity.programmedActive == 0)
                errorText = contexto.getString(R.string.ErrorConnectionMessage);
        }

        // Returning here leaves Manager and the payment library untouched when an error is shown.
        if (!errorText.isEmpty()) {
            goToError(errorText, noConnection);
            return;
        }

        // Sets up the payment library globally with the licence, merchant code and terminal held
        // in Manager, and with card as the payment method.
        TPVVConfiguration.setLicense(Manager.getManager().redsysLicense);

        TPVVConfiguration.setEnvironment("3");
        TPVVConfiguration.setFuc(Manager.getManager().redsysFuc);
        TPVVConfiguration.setTerminal(Manager.getManager().redsysTerminal);

        // 978 --> EUROS
        TPVVConfiguration.setCurrency("978");

        TPVVConfiguration.setPaymentMethods(TPVVConstants.PAYMENT_METHOD_T);

        Manager.getManager().central.privatePolicyUrl = appConfigurationEntity.privatePolicyUrl;
        Manager.getManager().central.active = appConfigurationEntity.active;
        Manager.getManager().central.errorCode = appConfigurationEntity.message;
        Manager.getManager().central.restrictionList = appConfigurationEntity.restrictionsAndExtrasList;
        Manager.getManager().central.immediate = appConfigurationEntity.immediateActive;
        Manager.getManager().central.programmed = appConfigurationEntity.programmedActive;
        Manager.getManager().central.deltaTimeProgrammed = appConfigurationEntity.deltaTimeProgrammed;
        Manager.getManager().central.maxProgrammedDays = appConfigurationEntity.maxProgrammedDays;
        Manager.getManager().central.advance = appConfigurationEntity.advanceTimeSearch;
        Manager.getManager().central.logoUrl = appConfigurationEntity.logoUrl;
        // The logo downloads in the background and logoBitmap is filled in later by onPostExecute,
        // so nothing here waits for it and it may still be null when navigation happens.
        DownloadImageTask task = new DownloadImageTask();
        task.execute(Manager.getManager().central.logoUrl);
        Manager.getManager().central.name = appConfigurationEntity.centralName;
        Manager.getManager().central.companyName = appConfigurationEntity.companyName;
        Manager.getManager().central.logoDescription = appConfigurationEntity.description;
        Manager.getManager().central.paymentMode = appConfigurationEntity.paymentMode;

        //Los restrictionList pueden ser null

        SidusHelper.setServerUrl(appConfigurationEntity.serverUrl);

        // With a stored phone, refreshAppServices continues the flow. Without one there are no
        // services to fetch, so data counts as loaded, and navigation happens now if
        // Manager.loaded is already true; otherwise the polling started in loadUserData does it.
        String phone = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
        if (!phone.isEmpty())
            SidusHelper.GetAppServices(contexto, phone, this);
        else {
            loadedData = true;

            if (Manager.getManager().loaded)
                navigateNext();
        }

        Manager.getManager().central.contactPhone = appConfigurationEntity.contactPhone;
        Manager.getManager().central.phonesWhenNotFound = appConfigurationEntity.phonesWhenNotFound;

        loadGeoData(appConfigurationEntity);

        loadColors(appConfigurationEntity);
        Manager.getManager().loadColors(getActivity(), contexto.getResources());
        loadSlides(appConfigurationEntity);
        Manager.getManager().refreshToolbarColors();
        loadUserData();
    }

    /**
     * Cancels any pending runnable and opens the error screen with the message under "texto" and
     * the retry flag under "reintentar", unless a navigation has already happened.
     */
    private void goToError(String errorText, boolean noConnection) {
        if (handler.hasCallbacks(delayedNavigateRunnable))
            handler.removeCallbacks(delayedNavigateRunnable);

        if (navigatedNext)
            return;

        navigatedNext = true;

        Bundle args = new Bundle();
        args.putString("texto", errorText);
        args.putBoolean("reintentar", noConnection);
        NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_errorFragment, args);
    }

    private void loadSlides(SidusAppConfigurationEntity appConfigurationEntity) {
        // Manager outlives this fragment, so an already filled slider list is kept, which avoids
        // duplicate slides when the splash runs again; a null or empty server list also adds
        // nothing.
        if (Manager.getManager().sliderItems.size() > 0 || appConfigurationEntity.slideList == null || appConfigurationEntity.slideList.size() == 0)
            return;

        for (int i = 0; i < appConfigurationEntity.slideList.size(); i++)
            Manager.getManager().sliderItems.add(new SliderItem(appConfigurationEntity.slideList.get(i).url, appConfigurationEntity.slideList.get(i).description));
    }

    private void loadUserData() {
        Gson gson = new Gson();

        // The stored addresses are a Gson JSON string; when it is empty, the existing
        // userAddresses value stays.
        String json = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userAddresses", "");
        if (!json.isEmpty())
            Manager.getManager().user.userAddresses = gson.fromJson(json, UserAddresses.class);

        // Missing keys give "" or false, so phone and name read here are never null, and
        // navigateNext relies on that for its isEmpty checks.
        Manager.getManager().user.phone = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("phone", "");
        Manager.getManager().user.name = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("nombre", "");
        Manager.getManager().user.email = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("email", "");
        Manager.getManager().user.shareEmail = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("aceptaEnvioEmail", false);
        Manager.getManager().user.acceptTerms = contexto.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("aceptaTerminos", false);

        // espera a que se carguen las imágenes del slider antes de navegar
        Handler handler = new Handler();
        handler.post(new Runnable() {
            boolean status = true;

            @Override
            public void run() {
                // Each pass resets status and marks it false if any item is neither loaded nor
                // holding an image. For example, with 3 slides and one still pending, status is
                // false and the check runs again 1000 ms later; with no slides, status is true on
                // the first pass.
                status = true;
                for (int i=0; i<Manager.getManager().sliderItems.size(); i++)
                    if (!Manager.getManager().sliderItems.get(i).loaded && Manager.getManager().sliderItems.get(i).getImage() == null)
                        status = false;

                Manager.getManager().loaded = status;

                if (!status) {
                    handler.postDelayed(this, 1000);
                } else {
                    // When images are ready but services are not, this pass ends;
                    // refreshAppServices or a tap navigates later.
                    if (loadedData)
                        navigateNext();
                }
            }
        });
    }

    private void loadColors(SidusAppConfigurationEntity appConfigurationEntity) {
        // The server sends colours without '#', so a value such as 1A2B3C becomes "#1A2B3C", the
        // form Color.parseColor accepts.
        Manager.getManager().colors.mainColor = "#" + appConfigurationEntity.mainColor;
        Manager.getManager().colors.secondaryColor = "#" + appConfigurationEntity.secondaryColor;
        Manager.getManager().colors.aux1Color = "#" + appConfigurationEntity.aux1Color;
        Manager.getManager().colors.aux2Color = "#" + appConfigurationEntity.aux2Color;
        Manager.getManager().colors.text1Color = "#" + appConfigurationEntity.text1Color;
        Manager.getManager().colors.text2Color = "#" + appConfigurationEntity.text2Color;
    }

    public void loadGeoData(SidusAppConfigurationEntity appConfigurationEntity) {
        Manager.getManager().central.suggestedProvince = appConfigurationEntity.provinceName;
        Manager.getManager().central.provinceCode = appConfigurationEntity.provinceCode;
        // Coordinates are stored as strings through Double.toString; for example, -0.88 becomes
        // "-0.88".
        Manager.getManager().central.defaultLongitude = Double.toString(appConfigurationEntity.defaultLongitude);
        Manager.getManager().central.defaultLatitude = Double.toString(appConfigurationEntity.defaultLatitude);
    }

    private void navigateNext() {
        if (navigatedNext)
            return;

        navigatedNext = true;

        // An inactive centre shows the server's message on the error screen with no retry.
        if (!Manager.getManager().central.active) { //la central no trabaja
            Bundle args = new Bundle();
            args.putString("texto", Manager.getManager().central.errorCode);
            args.putBoolean("reintentar", false);
            NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_errorFragment, args);
        } else {
            // Only the first immediate service is used; a non-null resourceserveit sends the user
            // to the trip screen with differentService set to true.
            if (Manager.getManager().user.immediateServices.size() > 0) { //tiene servicios inmediatos
                if (Manager.getManager().user.immediateServices.get(0).resourceserveit != null) { //tiene servicio en curso
                    Bundle arg = new Bundle();
                    arg.putBoolean("differentService", true);
                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_recorridoFragment, arg);
                } else {
                    Address origin = new Address();
                    origin.latitude = Manager.getManager().user.immediateServices.get(0).orgLatitude;
                    origin.longitude = Manager.getManager().user.immediateServices.get(0).orgLongitude;
                    origin.city = Manager.getManager().user.immediateServices.get(0).orgCity;
                    origin.number = Manager.getManager().user.immediateServices.get(0).orgStreetNumber;
                    origin.shortAddress = Manager.getManager().user.immediateServices.get(0).orgStreet;
                    // The short address is split on a literal dot. With "C.Mayor" and number "5",
                    // the long address is getLongAddress("C") + "Mayor" + ", 5"; any parts after a
                    // second dot are dropped, and with no dot the short address is used as it is.
                    String[] sub = origin.shortAddress.split("\\.");
                    origin.address = sub.length > 1 ? Manager.getManager().getLongAddress(sub[0]) + sub[1] + (origin.number != null && !origin.number.isEmpty() ? ", " + origin.number : "") : origin.shortAddress;
                    Manager.getManager().origenAddress = origin;

                    // A destination is built only when both coordinates are non-zero; otherwise
                    // Manager.destinationAddress keeps whatever it held.
                    if (Manager.getManager().user.immediateServices.get(0).dstLatitude != 0.0 && Manager.getManager().user.immediateServices.get(0).dstLongitude != 0.0) {
                        Address destination = new Address();
                        destination.latitude = Manager.getManager().user.immediateServices.get(0).dstLatitude;
                        destination.longitude = Manager.getManager().user.immediateServices.get(0).dstLongitude;
                        destination.city = Manager.getManager().user.immediateServices.get(0).dstCity;
                        destination.shortAddress = Manager.getManager().user.immediateServices.get(0).dstStreet;
                        destination.number = Manager.getManager().user.immediateServices.get(0).dstStreetNumber;
                        sub = destination.shortAddress.split("\\.");
                        destination.address = sub.length > 1 ? Manager.getManager().getLongAddress(sub[0]) + sub[1] + (destination.number != null && !destination.number.isEmpty() ? ", " + destination.number : "") : destination.shortAddress;
                        Manager.getManager().destinationAddress = destination;
                    }

                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_opcionesServicioFragment);
                }
            } else  if  (Manager.getManager().user.programmedServices.size() > 0) { //tiene servicios programados
                //si alguno está cerca navego a cuenta atrás

                if (Manager.getManager().checkCloserProgrammed())
                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_serviceCountdown);
                else {
                    // Same registration chain as when the user has no services: no phone goes to
                    // register, a phone but no name goes to address registration, otherwise to the
                    // address screen.
                    if (Manager.getManager().user.phone.isEmpty())
                        NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_registerFragment);
                    else if (Manager.getManager().user.name.isEmpty())
                        NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_registroDireccionesFragment);
                    else
                        NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_direccionesFragment);
                }
            } else {
                if (Manager.getManager().user.phone.isEmpty()) { //el usuario no está logueado => registerFragment
                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_registerFragment);
                } else if (Manager.getManager().user.name.isEmpty()) {
                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_registroDireccionesFragment);
                } else {
                    NavHostFragment.findNavController(this).navigate(R.id.action_splashScreenFragment_to_direccionesFragment);
                }
            }
        }
    }

    /**
     * Each list replaces the Manager list only when it is non-null and non-empty, so empty
     * responses keep earlier values. Programmed services are sorted by their natural ordering.
     */
    @Override
    public void refreshAppServices(SidusAppServicesEntity appServicesEntity) {
        /*
            expedientList = inmediatos activos
            servedExpedientList = inmediatos atendidos
            programmedExpedientList = programados activos
        */
        if (appServicesEntity != null) {
            if (appServicesEntity.expedientList != null && appServicesEntity.expedientList.size() > 0) {
                Manager.getManager().user.immediateServices = appServicesEntity.expedientList;
            }

            if (appServicesEntity.servedExpedientList != null && appServicesEntity.servedExpedientList.size() > 0)
                Manager.getManager().user.servedServices = appServicesEntity.servedExpedientList;

            if (appServicesEntity.programmedExpedientList != null && appServicesEntity.programmedExpedientList.size() > 0) {
                Manager.getManager().user.programmedServices = appServicesEntity.programmedExpedientList;
                Collections.sort(Manager.getManager().user.programmedServices);
            }

            // loadedAnimation is already true here because it is set before the configuration
            // request. Unlike the tap and polling paths, this call does not check Manager.loaded.
            if (loadedAnimation)
                navigateNext();
            loadedData = true;

        } else
            goToError(contexto.getString(R.string.ErrorConnectionMessage), true);
    }

    /**
     * Opens the URL stream and decodes it into a Bitmap off the main thread. Any exception, such
     * as a malformed or null URL or a network failure, is logged and gives a null result.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        public DownloadImageTask() {
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap img = null;
            try (InputStream in = new URL(url).openStream()) {
                img = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            return img;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread and replaces the logo bitmap in Manager, with null when the
            // download failed.
            Manager.getManager().central.logoBitmap = result;
        }
    }
}
