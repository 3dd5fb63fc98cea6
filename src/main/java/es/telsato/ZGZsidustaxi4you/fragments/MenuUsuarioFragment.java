/*
 * Builds the user menu. The profile, programmed services and history entries each navigate to
 * their own screen, and the phone assistance entry opens an overlay. When the call permission
 * recorded in Manager is granted, the overlay offers a call button that starts ACTION_CALL to the
 * central's contact phone; when it is denied, the number is shown as text instead. The logo comes
 * from the bitmap cached in Manager, or is fetched from the central's logo URL by
 * DownloadImageTask, which stores the result in that cache, null on failure. Toolbar back and
 * system back both go through goBack, which closes the overlay first and otherwise goes to the
 * addresses screen.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import es.telsato.ZGZsidustaxi4you.BuildConfig;
import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Esta clase corresponde al menú de usuario de la app.
 */
public class MenuUsuarioFragment extends Fragment {
    private LinearLayout perfil;
    private LinearLayout programados;
    private LinearLayout history;

    private ImageView logo_image;
    private TextView logo_description;
    private LinearLayout asistencia;
    /**
     * The assistance overlay starts hidden and opens when the assistance entry is tapped.
     */
    private ConstraintLayout asistenciaWindow;
    private TextView tlf;
    private Button asistencia_cancel;
    private Button asistencia_call;
    private TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        View inflatedView = inflater.inflate(R.layout.fragment_menu_usuario, container, false);
        perfil = inflatedView.findViewById(R.id.perfil);
        programados = inflatedView.findViewById(R.id.servicios_programados);
        history = inflatedView.findViewById(R.id.historial_reservas);
        logo_image = inflatedView.findViewById(R.id.logo_image);
        logo_description = inflatedView.findViewById(R.id.logo_description);
        asistencia = inflatedView.findViewById(R.id.asistencia_telefonica);
        asistenciaWindow = inflatedView.findViewById(R.id.asistencia);
        asistencia_cancel = inflatedView.findViewById(R.id.asistencia_cancelar);
        asistencia_call = inflatedView.findViewById(R.id.asistencia_llamar);
        versionText = inflatedView.findViewById(R.id.versionText);
        tlf = inflatedView.findViewById(R.id.tlf);
        // The label shows "v" followed by the build's version name.
        versionText.setText("v" + BuildConfig.VERSION_NAME);

        logo_description.setText(Manager.getManager().central.logoDescription);
        logo_description.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        setLogo();
        Manager.getManager().toolbar.show(getString(R.string.Menu_NavbarTitle));
        // The toolbar is shared through Manager, so this screen resets its title, icon and click
        // handler every time its view is created.
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(view -> {
            goBack();
        });

        asistenciaWindow.setVisibility(View.GONE);
        asistencia_cancel.setOnClickListener(v -> {
            asistenciaWindow.setVisibility(View.GONE);
        });

        // The button does nothing unless the recorded CALL permission equals PERMISSION_GRANTED.
        // The overlay is hidden before the call activity starts.
        asistencia_call.setOnClickListener(v -> {
            if (Manager.getManager().permissions.CALL == PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Manager.getManager().central.contactPhone));
                asistenciaWindow.setVisibility(View.GONE);
                getActivity().startActivity(intent);
            }
        });

        // The programmed entry and its divider are hidden only when the central's programmed value
        // is 0 or less and the user has no programmed services; either condition failing keeps
        // them visible.
        programados.setVisibility(Manager.getManager().central.programmed <= 0 && Manager.getManager().user.programmedServices.size() <= 0 ? View.GONE : View.VISIBLE);
        inflatedView.findViewById(R.id.servicios_programados_divider).setVisibility(Manager.getManager().central.programmed <= 0 && Manager.getManager().user.programmedServices.size() <= 0 ? View.GONE : View.VISIBLE);


        // Al pulsar el item de Perfil
        perfil.setOnClickListener(view -> {
            NavHostFragment
                    .findNavController(MenuUsuarioFragment.this).navigate(R.id.action_menuUsuarioFragment_to_registroDireccionesFragment);
        });

        programados.setOnClickListener(view -> {
            NavHostFragment
                    .findNavController(MenuUsuarioFragment.this).navigate(R.id.action_menuUsuarioFragment_to_programmedServicesFragment);
        });

        history.setOnClickListener(view -> {
            NavHostFragment
                    .findNavController(MenuUsuarioFragment.this)
                    .navigate(R.id.action_menuUsuarioFragment_to_historyServicesFragment);
        });

        asistencia.setOnClickListener(view -> {
            // With the permission denied, the number is shown as text and the call button is
            // hidden; nothing in this view undoes that. Any other value leaves both as laid out.
            if (Manager.getManager().permissions.CALL == PERMISSION_DENIED) {
                tlf.setText(Manager.getManager().central.contactPhone);
                tlf.setVisibility(View.VISIBLE);
                asistencia_call.setVisibility(View.GONE);
            }

            asistenciaWindow.setVisibility(View.VISIBLE);
        });

        return inflatedView;
    }

    /**
     * The cached bitmap is used when present; otherwise a download starts and the image stays
     * empty until it finishes.
     */
    void setLogo() {
        if (Manager.getManager().central.logoBitmap != null)
            logo_image.setImageBitmap(Manager.getManager().central.logoBitmap);
        else
            new DownloadImageTask(logo_image).execute(Manager.getManager().central.logoUrl);
    }

    /**
     * An open overlay is closed first and the screen stays. Only when it is closed does back
     * navigate to the addresses screen.
     */
    private void goBack() {
        if (asistenciaWindow.getVisibility() == View.VISIBLE) {
            asistenciaWindow.setVisibility(View.GONE);
            return;
        }
        NavHostFragment
                .findNavController(MenuUsuarioFragment.this).navigate(R.id.action_menuUsuarioFragment_to_direccionesFragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is tied to the view's lifecycle owner, so it is removed with the view, and
        // system back behaves like the toolbar icon.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
    }

    /**
     * Fetches the logo off the main thread and sets it on the given ImageView when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream. Any exception is logged and the method returns
            // null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread and caches the result even when it is null, in which case
            // the next setLogo call downloads again.
            Manager.getManager().central.logoBitmap = result;
            bmImage.setImageBitmap(result);
        }
    }
}
