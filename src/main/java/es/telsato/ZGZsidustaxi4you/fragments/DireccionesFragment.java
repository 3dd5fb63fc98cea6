/*
 * Shows the trip origin and destination kept in the shared Manager and lets the user set each one
 * through the search or map screens. On the order button it asks SidusHelper for a route price and
 * hands the answer to the options screen. The asking flag blocks further price requests until
 * refreshRoutePrice runs, and that method navigates only while the fragment still has its view.
 * Click handlers read the shared addresses at click time, so changes made on the search or map
 * screens are seen on return.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.gson.Gson;
import com.google.maps.model.LatLng;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Address;
import es.telsato.ZGZsidustaxi4you.entities.SidusRoutePriceEntity;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;

import java.util.Date;

/**
 * Address hub: shows the trip origin and destination, opens the address search or the map for
 * each, asks the route price and goes on to the service options.
 */
public class DireccionesFragment extends Fragment implements SidusHelper.SyncRoutePriceListener {

    /**
     * Kept from onAttach and used for the toasts and the price call.
     */
    private Context contexto;
    /**
     * True from the moment a price request is sent until refreshRoutePrice runs. While it is true,
     * further taps on the order button are ignored.
     */
    private boolean asking = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direcciones_v2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back closes the activity, like the splash.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish();
            }
        });

        // show clears the navigation icon and the menu, so the menu icon below must be set after
        // this call or it would be removed.
        Manager.getManager().toolbar.show(getString(R.string.Hub_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.icon_menu, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> openMenu());

        // An empty address leaves the text empty, so the layout's hint shows.
        TextView origenText = view.findViewById(R.id.origenText);
        TextView destinoText = view.findViewById(R.id.destinoText);
        origenText.setText(Manager.getManager().origenAddress.address);
        destinoText.setText(Manager.getManager().destinationAddress.address);

        ImageView origenIcon = view.findViewById(R.id.origenIcon);
        ImageView destinoIcon = view.findViewById(R.id.destinoIcon);
        ImageButton origenMapa = view.findViewById(R.id.origenMapa);
        ImageButton destinoMapa = view.findViewById(R.id.destinoMapa);
        Button pedir = view.findViewById(R.id.pedirButton);
        origenIcon.setImageTintList(Manager.getManager().colors.getAux1ColorList());
        destinoIcon.setImageTintList(Manager.getManager().colors.getAux2ColorList());
        pedir.setBackgroundTintList(Manager.getManager().colors.getMainColorList());

        // The tag tells the search screen which end of the trip to fill.
        view.findViewById(R.id.origen).setOnClickListener(v -> openSearch("Origen"));
        view.findViewById(R.id.destino).setOnClickListener(v -> openSearch("Destino"));
        // The address is read inside the lambda, so each tap passes the current value from Manager
        // rather than the one shown when the view was created.
        origenMapa.setOnClickListener(v -> openMap("Origen", Manager.getManager().origenAddress));
        destinoMapa.setOnClickListener(v -> openMap("Destino", Manager.getManager().destinationAddress));
        pedir.setOnClickListener(v -> askPrice());

        // Back from a screen of the user menu: reopen the menu once the view is up. The flag is
        // consumed so a recreated view does not open it again.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("drawer", false)) {
            args.remove("drawer");
            // Posted so the menu opens only after the current view setup has finished. The check
            // skips it if the fragment was detached in between.
            view.post(() -> {
                if (isAdded() && getView() != null)
                    openMenu();
            });
        }
    }

    private void openMenu() {
        NavHostFragment.findNavController(this).navigate(R.id.action_direccionesFragment_to_menuUsuarioFragment);
    }

    private void openSearch(String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        NavHostFragment.findNavController(this).navigate(R.id.action_direccionesFragment_to_direccionFragment, bundle);
    }

    /**
     * The address travels in the bundle as Gson JSON. returnToMap is set to true for the map
     * screen.
     */
    private void openMap(String tag, Address address) {
        Bundle bundle = new Bundle();
        bundle.putString("tag", tag);
        bundle.putBoolean("returnToMap", true);
        bundle.putString("address", new Gson().toJson(address));
        NavHostFragment.findNavController(this).navigate(R.id.action_direccionesFragment_to_direccionMapaFragment, bundle);
    }

    private void askPrice() {
        if (asking)
            return;

        Address origen = Manager.getManager().origenAddress;
        Address destino = Manager.getManager().destinationAddress;
        // The origin needs coordinates to be priced.
        if (!origen.checkAddress()) {
            Toast.makeText(contexto, getString(R.string.Hub_NoOrigin), Toast.LENGTH_SHORT).show();
            return;
        }

        asking = true;
        // new Date() prices the trip for the current moment. The answer comes back through
        // refreshRoutePrice on this fragment.
        SidusHelper.GetRoutePrice(contexto, new LatLng(origen.latitude, origen.longitude),
                new LatLng(destino.latitude, destino.longitude), new Date(), this);
    }

    @Override
    public void refreshRoutePrice(SidusRoutePriceEntity value) {
        // Cleared before the attachment check, so the flag is reset even when the answer arrives
        // after the user has left.
        asking = false;
        // The answer may arrive after the user has left this screen.
        if (!isAdded() || getView() == null)
            return;

        // Always a Bundle: a null entity becomes "null", which the options screen reads as no price.
        Bundle bundle = new Bundle();
        bundle.putString("price", new Gson().toJson(value));
        NavHostFragment.findNavController(this).navigate(R.id.action_direccionesFragment_to_opcionesServicioFragment, bundle);
    }
}
