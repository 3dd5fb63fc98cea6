/*
 * Lets the user pick one address for the tag passed in the arguments: "home", "work" or "fav",
 * which live in a UserAddresses JSON argument, or "Origen" and "Destino", which live on Manager.
 * Typing into the field starts a 500 ms debounce and then a street search through
 * SidusHelper.GetStreetFromChars, whose answer comes back through getCandidates. The flags
 * loading, waiting and selected, together with searchId, keep the placeholder row, stale answers
 * and programmatic text changes apart. Tapping a row copies it into the field's address.
 * Confirming stores that address and navigates back with the arguments Bundle.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppStreet;
import es.telsato.ZGZsidustaxi4you.entities.UserAddresses;
import es.telsato.ZGZsidustaxi4you.tools.Rotate3dAnimation;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import es.telsato.ZGZsidustaxi4you.widget.AddressLayout;

/**
 * Receives street search answers through getCandidates, the callback of
 * SidusHelper.SyncGetStreetFromChars.
 */
public class DireccionFragment extends Fragment implements SidusHelper.SyncGetStreetFromChars {

    // zone for UI
    private LinearLayout layoutDirecciones;
    private TextInputLayout direccionIL;
    private Context contexto;
    private LinearLayout ll;
    private ImageView icon;
    private Button accept;

    // zone to set the autofill layouts
    View ubicacion;
    /**
     * Built once per view and reused: basicCandidates re-adds these same four rows after each
     * clear of the list.
     */
    View trabajo;
    View casa;
    View favorita;

    /**
     * Edited in place by putAddress and emptied by address.reset() after typing; confirmAddress
     * hands this object to Manager or to the JSON.
     */
    private Address address = null;

    /**
     * True while the animated "loading" row fills the list, so keystrokes do not rebuild it;
     * basicCandidates sets it back to false.
     */
    private boolean loading = false;
    /**
     * While true, getCandidates drops any answer. It is set on every keystroke and after an answer
     * is used, and cleared only just before a new search is sent.
     */
    private boolean waiting = false;
    /**
     * Set by putAddress so that the setText it causes neither resets the address nor starts a
     * search; the debounce that follows clears it.
     */
    private boolean selected = false;

    private FrameLayout modal;
    Button boton;

    /**
     * Raised once per search and sent as the request id string; only an answer carrying the
     * current value is shown.
     */
    private int searchId = 0;

    CountDownTimer timer = null;

    /**
     * Secondary colour by default, replaced by aux1 or aux2 for "Origen" or "Destino" before any
     * of the tints below use it.
     */
    ColorStateList color= Manager.getManager().colors.getSecondaryColorList();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_direccion_v2, container, false);

        direccionIL = view.findViewById(R.id.direccionIL);
        layoutDirecciones = view.findViewById(R.id.layoutDirecciones);
        icon=view.findViewById(R.id.icon);
        ll = view.findViewById(R.id.rounded_bg);

        accept = view.findViewById(R.id.acceptButton);
        boton = view.findViewById(R.id.confirmar);
        // Only the tint shows whether an address exists; the listener is always set, and
        // confirmAddress does its own check.
        accept.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
        accept.setOnClickListener(v -> confirmAddress());

        modal = view.findViewById(R.id.modal);
        // Shown by confirmAddress when the address fails checkValidity, and closed by its button
        // or by back.
        modal.setVisibility(View.GONE);

        // For the saved-address tags, the "address" argument is a whole UserAddresses JSON, and
        // only the slot for this tag is edited. Origen and Destino start from a new Address built
        // from Manager's current value.
        switch (getArguments().getString("tag")){
            case "home":
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_home,null));
                Manager.getManager().toolbar.show(getString(R.string.Address_NavbarTitleHome));
                if(getArguments().containsKey("address")){
                    address=new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).houseAddress;
                    accept.setBackgroundTintList(color);
                }
                break;
            case "work":
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_work,null));
                Manager.getManager().toolbar.show(getString(R.string.Address_NavbarTitleWork));
                if(getArguments().containsKey("address")){
                    address=new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).workAddress;
                    accept.setBackgroundTintList(color);
                }
                break;
            case "fav":
                icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_favorite,null));
                Manager.getManager().toolbar.show(getString(R.string.Address_NavbarTitleFavourite));
                if(getArguments().containsKey("address")){
                    address=new Gson().fromJson(getArguments().getString("address"), UserAddresses.class).favouriteAddress;
                    accept.setBackgroundTintList(color);
                }
                break;
            case "Origen":
                icon.setImageDrawable(getResources().getDrawable(R.drawable.brujula_direccional,null));
                color=Manager.getManager().colors.getAux1ColorList();
                Manager.getManager().toolbar.show(getString(R.string.Address_NavbarTitleOrigin));
                address=new Address(Manager.getManager().origenAddress);
                if(!Manager.getManager().origenAddress.address.isEmpty()){
                    accept.setBackgroundTintList(color);
                }
                break;
            case "Destino":
                icon.setImageDrawable(getResources().getDrawable(R.drawable.brujula_direccional,null));
                color=Manager.getManager().colors.getAux2ColorList();
                Manager.getManager().toolbar.show(getString(R.string.Address_NavbarTitleDestination));
                address=new Address(Manager.getManager().destinationAddress);
                if(!Manager.getManager().destinationAddress.address.isEmpty()){
                    accept.setBackgroundTintList(color);
                }
                break;
        }
        // Without that JSON, or without the tag's slot in it, the address starts empty.
        if (address == null) address = new Address();

        icon.setImageTintList(color);

        // The background must be a GradientDrawable. It gets a 2 px stroke in the fragment colour
        // and a partly transparent white fill.
        GradientDrawable gradient = (GradientDrawable) ll.getBackground();

        gradient.setStroke(2, color);
        gradient.setColor(Color.parseColor("#EBFFFFFF"));
        ll.setBackground(gradient);

        // The toolbar arrow and the system back key, registered in onViewCreated, both go through
        // navBack.
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back,null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> navBack());

        // create the views for auto complete
        ubicacion=new AddressLayout(contexto,"CurrentUbication");
        trabajo=new AddressLayout(contexto,"UserWork");
        casa=new AddressLayout(contexto,"UserHome");
        favorita=new AddressLayout(contexto,"UserFavorite");

        direccionIL.setBoxStrokeColorStateList(color);
        direccionIL.setHintTextColor(color);
        direccionIL.getEditText().setTextCursorDrawable(null);
        direccionIL.setEndIconTintList(color);

        boton.setOnClickListener(v -> modal.setVisibility(View.GONE));

        // A POI pick keeps its description in ip (see putStreet), so the field shows that when set
        // and the plain address otherwise. The text watcher is not added yet, so this fires no
        // search.
        direccionIL.getEditText().
                setText(((address.ip == null || address.ip.isEmpty())) ? address.address : address.ip);

        // Origin and destination also list the user's saved home, work and favourite addresses.
        basicCandidates(true,getArguments().getString("tag").equalsIgnoreCase("Origen")
                || getArguments().getString("tag").equalsIgnoreCase("Destino"));

        return view;
    }

    private void confirmAddress() {
        if (checkValidity()) {
            // This is the same Bundle as getArguments(), so the putString below changes the
            // arguments that are passed to navigate.
            Bundle args = getArguments();

            Gson gson = new Gson();

            if (address != null && getArguments()!=null) {
                if (getArguments().getString("tag").equalsIgnoreCase("Origen")) {
                    Manager.getManager().origenAddress=address;
                }else if (getArguments().getString("tag").equalsIgnoreCase("Destino")) {
                    Manager.getManager().destinationAddress=address;
                }else{
                    // The JSON is read again so that the other two saved slots keep their values.
                    // If there was no "address" argument, Gson returns null and an empty
                    // UserAddresses is used.
                    UserAddresses userAddresses = gson.fromJson(getArguments().getString("address"), UserAddresses.class);
                    if (userAddresses == null) userAddresses = new UserAddresses();

                    switch (getArguments().getString("tag")) {
                        case "home":
                            userAddresses.houseAddress = address;
                            break;
                        case "work":
                            userAddresses.workAddress = address;
                            break;
                        case "fav":
                            userAddresses.favouriteAddress = address;
                            break;

                    }

                    // Only the three saved-address tags get here; the updated JSON travels back to
                    // the registration screen.
                    args.putString("address", gson.toJson(userAddresses));
                }
            }

            // The destination depends only on the tag, matching navBack.
            if(getArguments().getString("tag").equalsIgnoreCase("Origen")
                    || getArguments().getString("tag").equalsIgnoreCase("Destino")){
                NavHostFragment.findNavController(DireccionFragment.this)
                    .navigate(R.id.action_direccionFragment_to_direccionesFragment, args);
            }else{
                NavHostFragment.findNavController(DireccionFragment.this)
                        .navigate(R.id.action_direccionFragment_to_registroDireccionesFragment, args);
            }
        }else{
            modal.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Valid when either coordinate is non-zero or the text is non-empty; lat 0, lon 0 and address
     * "" gives false and opens the modal.
     */
    private boolean checkValidity() {
        return address.latitude != 0 || address.longitude != 0 || !address.address.isEmpty();
    }

    /**
     * Back first closes the modal if it is showing. Otherwise it leaves with the arguments
     * unchanged, so the edited address is not written anywhere.
     */
    private void navBack() {
        if (modal.getVisibility() == View.VISIBLE) {
            modal.setVisibility(View.GONE);
        } else {
            if(getArguments().getString("tag").equalsIgnoreCase("Origen")
                    || getArguments().getString("tag").equalsIgnoreCase("Destino")){
                NavHostFragment.findNavController(DireccionFragment.this)
                        .navigate(R.id.action_direccionFragment_to_direccionesFragment, getArguments());
            }else{
                NavHostFragment.findNavController(DireccionFragment.this)
                        .navigate(R.id.action_direccionFragment_to_registroDireccionesFragment, getArguments());
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With nothing focused, the field takes focus and the keyboard is asked for. When
        // something has focus but the IME is hidden, the keyboard is toggled on.
        if(getActivity().getCurrentFocus()==null) {
            direccionIL.requestFocus();
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }else if (!WindowInsetsCompat.toWindowInsetsCompat(getView().getRootWindowInsets())
                .isVisible(WindowInsetsCompat.Type.ime())){
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

        // control back pressed action
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() {
                        navBack();
                    }
                });

        // Keystrokes go through beforeTextChanged, which shows the loading row and blocks answers,
        // then afterTextChanged, which restarts the debounce; onFinish decides between a search
        // and the default rows.
        direccionIL.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // With the old text longer than one character, the list switches to the loading
                // row and accept turns grey until a row is picked. Setting waiting drops any
                // answer still on its way.
                if (!loading && s.length() > 1) {
                    loadingAddress();
                    accept.setBackgroundTintList(Manager.getManager().colors.getDisabledColorList());
                }
                waiting = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(timer!=null){
                        timer.cancel();
                    }

                    // Each change cancels the previous timer, so only the text left after 500 ms
                    // without edits is searched; ticks do nothing.
                    timer = new CountDownTimer(500, 250) {
                        @Override
                        public void onFinish() {

                            // Typed text no longer matches the chosen address, so it is cleared
                            // unless the change came from putAddress.
                            if(!selected){
                                address.reset();
                            }
                            if (!loading && s.length() > 1) {
                                loadingAddress();
                            }

                            // Searching starts at three characters: "Cal" sends request
                            // searchId+1, while "Ca" falls back to basicCandidates. waiting is
                            // cleared here so that the matching answer is accepted.
                            if (s.toString().length() > 2 && !selected) {
                                searchId++;
                                waiting = false;

                                SidusHelper.GetStreetFromChars(contexto, s.toString(), String.valueOf(searchId),
                                        DireccionFragment.this);
                            }else{
                                basicCandidates();
                            }

                            // Cleared so that the next typed change resets the address again.
                            selected = false;
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();

                } catch (Exception ignored) {

                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A search still waiting for its 500 ms goes with the view, and an answer on its way is
        // stale.
        if (timer != null) {
            timer.cancel();
        }
        waiting = true;
    }

    /**
     * Fills the list with default rows. realoadlayout clears it first. The GPS row needs a valid,
     * non-empty GPS address and permissions.LOCATION equal to 0. Saved rows are added only for
     * Origen/Destino.
     */
    public void basicCandidates(boolean realoadlayout, boolean alwaysSaved){
        loading=false;
        if(realoadlayout) {
            layoutDirecciones.removeAllViews();
        }
        if(Manager.getManager().gpsLocation.checkAddress()
                && !Manager.getManager().gpsLocation.address.isEmpty()
                && Manager.getManager().permissions.LOCATION == 0){
            addAddressAdapter(ubicacion,getString(R.string.Address_ItemGps),
                    Manager.getManager().gpsLocation.checkAddress()?
                            Manager.getManager().gpsLocation.address: "",15,
                    getResources().getDrawable(R.drawable.icon_gps,null));
        }

        // Unless alwaysSaved is set, saved rows are skipped while the field holds more than two
        // characters: with "Calle", only the GPS row remains.
        if(!alwaysSaved && (getArguments().getString("tag").equalsIgnoreCase("Casa")
                || getArguments().getString("tag").equalsIgnoreCase("Trabajo")
                || getArguments().getString("tag").equalsIgnoreCase("Favorita")
                || direccionIL.getEditText().getText().length()>2))return;

        if(getArguments().getString("tag").equalsIgnoreCase("Origen")
                || getArguments().getString("tag").equalsIgnoreCase("Destino")){

            if(Manager.getManager().user.userAddresses.checkHouseAddress()){
                addAddressAdapter(casa,getString(R.string.Address_ItemHouse),
                        Manager.getManager().user.userAddresses.houseAddress.address,15,
                        getResources().getDrawable(R.drawable.icon_home,null));
            }

            if(Manager.getManager().user.userAddresses.checkWorkAddress()){
                addAddressAdapter(trabajo,getString(R.string.Address_ItemWork),
                        Manager.getManager().user.userAddresses.workAddress.address,15,
                        getResources().getDrawable(R.drawable.icon_work,null));
            }

            if(Manager.getManager().user.userAddresses.checkFavouriteAddress()){
                addAddressAdapter(favorita,getString(R.string.Address_ItemFavourite),
                        Manager.getManager().user.userAddresses.favouriteAddress.address,15,
                        getResources().getDrawable(R.drawable.icon_favorite,null));
            }
        }
    }

    /**
     * Used after short input and ahead of search results: it clears the list and does not force
     * saved rows.
     */
    public void basicCandidates(){
        basicCandidates(true,false);
    }

    /**
     * Callers clear layoutDirecciones before re-adding the shared rows.
     */
    private void addAddressAdapter(View view, String ti, String sub, float tam, Drawable icon){

        configureAddressAdapter(view, ti, sub, tam, icon);

        layoutDirecciones.addView(view);
    }

    /**
     * Sets a row's title, subtitle and icon and wires its click. An empty subtitle is hidden;
     * otherwise it is drawn at 0.8 of the size (15 gives 12).
     */
    private void configureAddressAdapter(View view,String ti,String sub,float tam,Drawable icon){
        ((TextView) view.findViewById(R.id.text)).setText(ti);
        ((TextView) view.findViewById(R.id.text)).setTextSize(tam);

        if(sub.isEmpty()){
            view.findViewById(R.id.text2).setVisibility(View.GONE);
        }else {
            ((TextView) view.findViewById(R.id.text2)).setText(sub);
            ((TextView) view.findViewById(R.id.text2)).setTextSize(tam * 0.8f);
        }

        // Replaces any tint already on the drawable, such as the one getIcon sets, with the
        // fragment colour.
        icon.setTintList(color);

        ((ImageView) view.findViewById(R.id.image)).setImageDrawable(icon);

        // Only works for AddressLayout rows. The four fixed tags take the matching address from
        // Manager; any other tag is a search result, and its candidato goes to putStreet.
        view.setOnClickListener(v -> {
            AddressLayout addressLayout=(AddressLayout) v;

            switch (addressLayout.tag){
                case "CurrentUbication":
                    putAddress(Manager.getManager().gpsLocation);
                    break;
                case "UserHome":
                    putAddress(Manager.getManager().user.userAddresses.houseAddress);
                    break;
                case "UserWork":
                    putAddress(Manager.getManager().user.userAddresses.workAddress);
                    break;
                case "UserFavorite":
                    putAddress(Manager.getManager().user.userAddresses.favouriteAddress);
                    break;
                default:
                    putStreet(addressLayout.tag,addressLayout.candidato);
                    break;
            }
        });
    }

    /**
     * Fills a row that has no click action. Its icon is tinted only when a colour is given, and it
     * can swing without end, reversing every 500 ms.
     */
    private void configureNoAddressAdapter(View view,String ti,float tam,Drawable icon,ColorStateList color,boolean animate){
        ((TextView) view.findViewById(R.id.text)).setText(ti);
        ((TextView) view.findViewById(R.id.text)).setTextSize(tam);
        ((ImageView) view.findViewById(R.id.image)).setImageDrawable(icon);

        if (color != null) {
            ((ImageView) view.findViewById(R.id.image)).setImageTintList(color);
        }

        if(animate){

            final Rotate3dAnimation rotation =
                    new Rotate3dAnimation(-25, 25, 50, 0.5f, 0.5f, false);

            rotation.setInterpolator(new LinearInterpolator());

            rotation.setDuration(500);

            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setRepeatMode(Animation.REVERSE);

            view.findViewById(R.id.image).startAnimation(rotation);
        }
    }

    private void configureNoAddressAdapter(View view,String ti,float tam,Drawable icon){
        configureNoAddressAdapter(view,ti,tam,icon,null,false);
    }

    /**
     * Replaces the whole list with one animated placeholder. The loading flag stops later
     * keystrokes from inflating it again until basicCandidates runs.
     */
    public void loadingAddress() {
        loading=true;
        layoutDirecciones.removeAllViews();

        View espera = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);

        configureNoAddressAdapter(espera,getString(R.string.Address_Loading),15,
                getResources().getDrawable(R.drawable.zgz42,null), color,true);

        layoutDirecciones.addView(espera);
    }

    /**
     * Accepted only when requestId equals the current searchId and no newer keystroke has set
     * waiting. For example, if the answer for "3" arrives after the user typed again, it is
     * dropped.
     */
    @Override
    public void getCandidates(String requestId, @NonNull SidusAppStreet[] direcciones) {
        if (String.valueOf(searchId).equals(requestId) && !waiting) {
            layoutDirecciones.removeAllViews();

            // basicCandidates() clears the list again, resets loading and puts the GPS row above
            // the results.
            if(direcciones.length>0)basicCandidates();

            if (direcciones.length > 0) {
                for (SidusAppStreet direccion : direcciones) {

                    AddressLayout innerView=new AddressLayout(contexto,direccion,requestId);

                    // The title is "(description) " for a POI, then viaTypeLong and street, then
                    // ", number" unless the number is empty or contains "-1". So "Calle", "Mayor",
                    // "5" gives "Calle Mayor, 5".
                    configureAddressAdapter(innerView, (((direccion.poiCode != null && !direccion.poiCode.isEmpty())
                                    ? "(" + direccion.description + ") " : "") +
                                    direccion.viaTypeLong + " " + direccion.street +
                                    ((direccion.number.isEmpty() || direccion.number.contains("-1")) ? "" :
                                            ", " + direccion.number)),
                            direccion.city,
                            15,getIcon(((direccion.poiCode == null || direccion.poiCode.isEmpty()) ? "" : direccion.poiCode)));

                    layoutDirecciones.addView(innerView);
                }
            } else {
                // With no results, a grey "not found" row comes first, and the default rows are
                // appended below it without clearing, with saved rows always included.
                View notFounded = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);

                Drawable icon = getResources().getDrawable(R.drawable.zgz42,null);
                icon.setTintList(Manager.getManager().colors.getDisabledColorList());

                configureNoAddressAdapter(notFounded,getString(R.string.Address_AdressNotFound),15,
                        icon);

                layoutDirecciones.addView(notFounded);
                basicCandidates(false,true);
            }

            // Marked stale so the same response cannot be applied twice. Numbering goes on, so a
            // late answer to an older search never matches a newer one.
            waiting=true;
        }
    }

    /**
     * A POI code picks its icon from Manager.iconList, falling back to the generic POI icon. No
     * code gives the compass icon. The tint follows the tag.
     */
    private Drawable getIcon(String poiType) {
        Drawable finalIcon;

        if (!poiType.isEmpty()){
            finalIcon = getResources().getDrawable(Manager.getManager().iconList.
                    getOrDefault(poiType, R.drawable.icon_generic_poi),null);
        }else{
            finalIcon = getResources().getDrawable(R.drawable.brujula_direccional,null);
        }

        finalIcon.setTintList(getArguments().getString("tag")
                .equalsIgnoreCase("Origen")?
                Manager.getManager().colors.getAux1ColorList()
                :getArguments().getString("tag")
                .equalsIgnoreCase("Destino")?
                Manager.getManager().colors.getAux2ColorList()
                : Manager.getManager().colors.getSecondaryColorList());

        return finalIcon;
    }

    /**
     * Copies field by field into the existing address rather than replacing it.
     */
    private void putAddress(@NonNull Address addr){
        address.address = addr.address;
        address.longitude = addr.longitude;
        address.latitude = addr.latitude;
        address.city = addr.city;
        address.ip = addr.ip;
        address.shortAddress = addr.shortAddress;
        // A leading "." drops the first two characters, so ". Mayor" becomes "Mayor".
        if(address.shortAddress.startsWith(".")){
            address.shortAddress=address.shortAddress.substring(2);
        }
        address.number = addr.number;

        layoutDirecciones.removeAllViews();

        // This setText runs the text watcher at once, which may show the loading row. selected is
        // set before the 500 ms debounce ends, so that debounce neither resets the address nor
        // searches; it just restores the default rows.
        direccionIL.getEditText().setText(address.address);
        direccionIL.getEditText().setSelection(direccionIL.getEditText().length());

        selected = true;
        direccionIL.setBoxStrokeColorStateList(Manager.getManager().colors.getSecondaryColorList());
        accept.setBackgroundTintList(color);
    }

    /**
     * The tag argument is not read; all values come from the candidate.
     */
    public void putStreet(String tag, SidusAppStreet dir){
        // if candidate is null, means is a no address founded, so just ignore it
        if(dir != null && dir.street!=null){
            // Builds the address the same way as the row title, but ip holds the POI description
            // instead of a prefix, and viaTypeLong with its space is added only when non-empty.
            Address addr=new Address();
            addr.latitude=dir.latitude;
            addr.longitude=dir.longitude;
            addr.ip=(dir.poiCode != null && !dir.poiCode.isEmpty()) ? dir.description : "";
            addr.address=(!dir.viaTypeLong.isEmpty() ? dir.viaTypeLong + " " : "") + dir.street +
                    ((dir.number.isEmpty() || dir.number.contains("-1")) ? "" : ", " + dir.number);
            addr.city=dir.city;
            addr.shortAddress=(!dir.viaTypeShort.isEmpty()?dir.viaTypeShort+". ":"")+dir.street;
            if(addr.shortAddress.startsWith(".")){
                addr.shortAddress=addr.shortAddress.substring(2);
            }
            addr.number= dir.number;

            putAddress(addr);
        }
    }
}
