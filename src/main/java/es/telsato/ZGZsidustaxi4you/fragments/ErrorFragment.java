/*
 * Shows a full-screen error with the toolbar hidden and the message taken from the "texto"
 * argument. The "reintentar" argument picks a retry mode, whose button goes back to the splash
 * screen, or a call mode, which shows the central's logo and dials its contact phone. The back
 * button closes the whole activity.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;

public class ErrorFragment extends Fragment {

    private TextView texto;
    private TextView buttonText;
    private TextView textoBottom;
    private ImageView logo;
    private ImageView buttonIcon;
    private Button boton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_error, container, false);
        texto = view.findViewById(R.id.texto_error);
        textoBottom = view.findViewById(R.id.texto_error_bottom);
        logo = view.findViewById(R.id.logo);
        boton = view.findViewById(R.id.boton);
        buttonText = view.findViewById(R.id.buttonText);
        buttonIcon = view.findViewById(R.id.buttonIcon);
        // The tint has one entry for the enabled state. It uses mainColor unless that equals
        // "#AAAAAA", in which case it falls back to defaultColor.
        boton.setBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_enabled}
                },
                new int[]{
                        Color.parseColor(!"#AAAAAA".equals(Manager.getManager().colors.mainColor) ? Manager.getManager().colors.mainColor : Manager.getManager().defaultColor)
                }));

        Manager.getManager().toolbar.hideToolbar();

        // Arguments must be present; getArguments() is called here with no null check.
        if (getArguments().getBoolean("reintentar")) {
            this.logo.setImageResource(R.drawable.error_500);
            this.buttonIcon.setVisibility(View.GONE);
            this.buttonText.setText(getString(R.string.ErrorConnection_Button));
            this.textoBottom.setText(getString(R.string.ErrorConnection_Text));
        } else {
            // With no logo URL the bundled error image is shown; otherwise the central's already
            // loaded bitmap is shown.
            if (Manager.getManager().central.logoUrl == null) {
                this.logo.setImageResource(R.drawable.error_500);
            } else {
                this.logo.setImageBitmap(Manager.getManager().central.logoBitmap);
            }
            this.buttonText.setText(getString(R.string.ErrorConnectionCall_Button));
            this.textoBottom.setText(getString(R.string.ErrorConnectionCall_Text));
        }
        // The logo shrinks from twice its size over 500 ms and the text from 1.5 times over 300
        // ms. Both keep their final size.
        scaleView(this.logo, 2f, 1f, 500);
        scaleView(this.texto, 1.5f, 1f, 300);
        this.texto.setText(this.getArguments().getString("texto"));

        this.boton.setOnClickListener(v -> {
            // Without call permission the call button does nothing; retry needs no permission.
            if (!getArguments().getBoolean("reintentar") && Manager.getManager().permissions.CALL != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if (getArguments().getBoolean("reintentar")) {
                NavHostFragment.findNavController(this).navigate(R.id.action_errorFragment_to_splashScreenFragment);
            } else {
                String numero = Manager.getManager().central.contactPhone;
                // ACTION_CALL places the call directly instead of opening the dialer, which is why
                // the CALL permission is checked first.
                Intent llamada = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numero));
                getActivity().startActivity(llamada);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back closes the activity instead of returning to the screen that failed.
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    /**
     * Scales both axes by the same factors around the view's center.
     */
    public void scaleView(View v, float startScale, float endScale, int duration) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(duration);
        v.startAnimation(anim);
    }
}
