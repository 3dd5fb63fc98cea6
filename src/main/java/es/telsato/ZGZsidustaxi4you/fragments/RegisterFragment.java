/*
 * Shows the promotion sign-up screen: a phone field and a button that leads to phone validation or
 * to the address screens, above a self-advancing, looping image slider with a dot indicator.
 * onCreateView wires the field and the button, but skips their listeners while a stamp saved in
 * shared preferences under "overload" is under twelve hours old. onViewCreated then builds the
 * dots, the adapter and the slider callbacks. Slider pages are offset by two from the dots, and
 * pages 0 and size + 1 act as end copies that the scroll callback swaps for their twins.
 * sliderHandler and sliderRunnable form the auto-advance timer, which page selection, dragging and
 * onDestroyView restart or stop.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.widget.SliderAdapter;

import java.util.Date;

public class RegisterFragment extends Fragment {

    /**
     * Kept from onAttach because onCreateView reads preferences through it and onViewCreated
     * builds the dot views with it.
     */
    private Context contexto;
    private TextInputLayout textInputLayout;
    private FrameLayout button;
    private ViewPager2 viewPager2;
    private Handler sliderHandler = new Handler();
    /**
     * Moves one page forward with animation; onPageSelected posts it again, so the slider keeps
     * advancing every four seconds.
     */
    private Runnable sliderRunnable = new Runnable() {
        @Override
        public void run() {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1, true);
        }
    };
    private LinearLayout dotsContainer;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ImageView buttonTextImage;

    public RegisterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.contexto = context;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_v2, container, false);

        textInputLayout = view.findViewById(R.id.nombre);
        button = view.findViewById(R.id.buttonPromotion);
        viewPager2 = view.findViewById(R.id.viewPager2);
        dotsContainer = view.findViewById(R.id.dotsContainer);
        buttonTextImage = view.findViewById(R.id.buttonTextImage);

        //disable cursor
        textInputLayout.getEditText().setTextCursorDrawable(null);

        // Starts in the disabled look; only the text watcher switches to the secondary colours
        // once the entry passes checkNumber.
        changeTextInputColor(Manager.getManager().colors.getDisabledColorList());

        Manager.getManager().toolbar.showToolbar();
        Manager.getManager().toolbar.clearToolbarButtons();
        Manager.getManager().toolbar.setTitle(getString(R.string.Promotions_NavbarTitle));


        //comprobamos si el botón debe estar disponible
        boolean mostrado = true;

        // The same preferences object is captured by the click listener, so "nombre" is read at
        // click time, not at view creation.
        SharedPreferences preferences = contexto.getSharedPreferences("preferences", 0);
        String overload = preferences.getString("overload", "");
        if (!overload.isEmpty()) {
            Date bloqueo = new Date();
            // The stamp is epoch milliseconds as text; a value that is not a decimal long makes
            // parseLong throw NumberFormatException here.
            bloqueo.setTime(Long.parseLong(overload));
            Date ahora = new Date();

            // 1000 * 60 * 60 * 12 is 43,200,000 ms, which fits in an int. For example, a stamp 13
            // hours old clears the key and leaves the button live, while one 2 hours old blocks
            // it. Exactly twelve hours still blocks, since the test is strict.
            if ((ahora.getTime() - bloqueo.getTime()) > 1000 * 60 * 60 * 12) {
                //ya han pasado más de doce horas

                preferences.edit().putString("overload", "").apply();

            } else {
                // With mostrado false, neither the click listener nor the text watcher is
                // attached, so taps do nothing and the field keeps its disabled colours.
                mostrado = false;
            }
        }

        if (mostrado) {

            button.setOnClickListener(v -> {
                // Once three SMS attempts are used, the button ignores taps, even though it may
                // still look enabled.
                if (Manager.getManager().smsRetries >= 3) return;

                // With no phone on the user yet, the typed number is validated and passed on.
                // Otherwise the saved "nombre" chooses between the address list and address
                // registration.
                if (Manager.getManager().user.phone.isEmpty()) {
                    String tempTelefono = textInputLayout.getEditText().getText().toString().trim();
                    if (checkNumber(tempTelefono)) {

                        //para estadisticas
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Boton RegisterFragment");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        Bundle args = new Bundle();
                        args.putString("tempTelefono", tempTelefono);
                        NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_validacionFragment, args);
                    }
                } else {
                    String nombre = preferences.getString("nombre", "");

                    if (!nombre.isEmpty()) {
                        NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_direccionesFragment);
                    } else {

                        NavHostFragment.findNavController(this).navigate(R.id.action_registerFragment_to_registroDireccionesFragment);
                    }
                }
            });

            textInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A valid number turns the button to the main colour only while retries
                    // remain. With three retries used, the button keeps whatever tint it had.
                    if (checkNumber(s)) {
                        if (Manager.getManager().smsRetries < 3) {
                            button.getBackground().setTint(Color.parseColor(Manager.getManager().colors.mainColor));
                            changeTextInputColor(Manager.getManager().colors.getSecondaryColorList());
                        }
                    } else {
                        button.getBackground().setTint(Color.parseColor("#AAAAAA"));
                        changeTextInputColor(Manager.getManager().colors.getDisabledColorList());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        buttonTextImage.setImageTintList(Manager.getManager().colors.getText2ColorList());

        // Runs whether or not the lockout applies: with a saved phone the field is hidden and the
        // button is stretched to full width with its label shown.
        if (!preferences.getString("phone", "").isEmpty()) {
            //si ya tenemos teléfono guardado en memoria
            textInputLayout.setVisibility(View.GONE);
            button.getBackground().setTint(Color.parseColor(Manager.getManager().colors.mainColor));
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            button.setTranslationX(0);
            TextView buttonText = view.findViewById(R.id.buttonText);
            buttonText.setTextColor(Color.parseColor(Manager.getManager().colors.text2Color));
            buttonText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private void changeTextInputColor(ColorStateList colorList) {
        textInputLayout.setBoxStrokeColorStateList(colorList);
        textInputLayout.setHintTextColor(colorList);
    }

    public boolean checkNumber(CharSequence s) {
        // Accepts nine characters starting with 6 or 7, or any eleven characters with no check on
        // content. For example, "612345678" passes, "512345678" fails, and any eleven-character
        // string passes.
        return (s.length() == 9 && (s.charAt(0) == '6' || s.charAt(0) == '7')) || s.length() == 11;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dots exist only for more than one item, and the page callback that indexes them is
        // registered under the same condition, so activateDot(int, int) never runs without
        // children.
        if (Manager.getManager().sliderItems.size() > 1) {
            dotsContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < Manager.getManager().sliderItems.size(); i++) {
                ImageView dot = new ImageView(contexto);
                dot.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
                // Dot 0 starts active because the first page shown is page 2, which
                // activateDot(int, int) maps to dot 0.
                if (i != 0) activateDot(dot, false);
                else activateDot(dot, true);
                int finalI = i;
                dot.setOnClickListener(v -> {
                    // Dot i is shown as page i + 2, the inverse of the mapping in activateDot(int,
                    // int); the last dot is page 1, as page size + 1 is the loop's end copy, which
                    // a jump without scrolling never leaves.
                    viewPager2.setCurrentItem((finalI + 1) % Manager.getManager().sliderItems.size() + 1, false);
                });
                dotsContainer.addView(dot);
            }
        } else {
            dotsContainer.setVisibility(View.GONE);
        }

        viewPager2.setAdapter(new SliderAdapter(Manager.getManager().sliderItems));
        if (Manager.getManager().sliderItems.size() > 1) {
            viewPager2.setCurrentItem(2, false);
            // The first auto-advance is posted here; after that, each onPageSelected removes and
            // reposts it, so a manual change restarts the four-second wait.
            sliderHandler.postDelayed(sliderRunnable, 4000);

            ViewPager2.PageTransformer pageTransformer = (page, position) -> {
                // Pages at rest sit at whole positions and stay opaque. While scrolling, alpha is
                // 1.1 minus the offset, so a page half off screen at 0.5 gets 0.6.
                if ((position % 1) == 0) {
                    page.setAlpha(1);
                } else {
                    //Transform -1 to 1 and also to 0 - 1
                    float one = 1; // 0 - one
                    one -= Math.abs(position);
                    one += 0.1f;
                    page.setAlpha(one);
                }
            };
            viewPager2.setPageTransformer(pageTransformer);


            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // This also fires for the end copies: page 0 lights dot size - 2 and page size
                    // + 1 lights the last dot, before the state callback swaps in the twin page.
                    activateDot(position, Manager.getManager().sliderItems.size());
                    sliderHandler.removeCallbacks(sliderRunnable);
                    sliderHandler.postDelayed(sliderRunnable, 4000);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);

                    // Dragging stops the timer so the slider does not jump under the finger; the
                    // next selection posts it again.
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        sliderHandler.removeCallbacks(sliderRunnable);
                    }

                    // The swap also runs on DRAGGING, so a drag that starts on an end copy is
                    // first moved to the matching real page. Page 0 goes to page size and page
                    // size + 1 goes to page 1, both without animation.
                    if (state == ViewPager2.SCROLL_STATE_IDLE || state == ViewPager2.SCROLL_STATE_DRAGGING) {
                        if (viewPager2.getCurrentItem() == 0) {
                            viewPager2.setCurrentItem(Manager.getManager().sliderItems.size(), false);
                        } else if (viewPager2.getCurrentItem() == (Manager.getManager().sliderItems.size() + 1)) {
                            viewPager2.setCurrentItem(1, false);
                        }
                    }
                }
            });
        }

        // Back tears down the shared Manager state and closes the activity instead of popping the
        // navigation stack. Tying the callback to the view lifecycle removes it when the view is
        // destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                //obligamos a que se detenga la aplicación y se vuelva a cargar
                Manager.getManager().reset();
                getActivity().finish();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The slider stops with its view; a new view posts it again.
        sliderHandler.removeCallbacks(sliderRunnable);
    }

    private void activateDot(int position, int count) {
        // Undoes the two-page offset and wraps negatives. With four items, page 2 gives dot 0,
        // page 5 gives dot 3, and page 1 gives -1 + 4, which is 3.
        position = position - 2;

        if (position < 0) {
            position += count;
        }
        // Every dot is reset to the secondary tint and the inactive look, except the one at the
        // computed index.
        for (int i = 0; i < count; i++) {
            ImageView imageView = (ImageView) dotsContainer.getChildAt(i);
            imageView.setImageTintList(Manager.getManager().colors.getSecondaryColorList());
            if (i == position) {
                activateDot(imageView, true);
            } else {
                activateDot(imageView, false);
            }
        }
    }

    private void scaleDot(View v, float value) {
        v.setScaleX(value);
        v.setScaleY(value);
    }

    /**
     * The active dot is filled, scaled to 0.85 and drawn at alpha 150 of 255. Inactive dots are
     * outlined, scaled to 0.7 and drawn at alpha 100.
     */
    private void activateDot(ImageView dot, boolean on) {
        dot.setImageResource(on ? R.drawable.circle_filled : R.drawable.circle_border);
        scaleDot(dot, on ? 0.85f : 0.7f);
        dot.setImageAlpha(on ? 150 : 100);
    }
}
