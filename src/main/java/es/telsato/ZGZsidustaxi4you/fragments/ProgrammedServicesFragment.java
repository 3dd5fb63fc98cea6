/*
 * Shows the user's programmed taxi services as a list and lets one be inspected and cancelled.
 * refreshExpedients builds one row for each entry of Manager's user.programmedServices. Tapping a
 * row fills the detail panel and records selectedExpedientId. The delete button sends a cancel
 * request through SidusHelper with this fragment as listener, sets cancelling and shows the
 * loading overlay; cancelBook then removes the entry, rebuilds the list and, 1.5 seconds later,
 * shows a success or error message in the same overlay. goBack is reached from both the toolbar
 * icon and the system back button; it closes open panels first and is ignored while a cancellation
 * is pending.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.tools.Rotate3dAnimation;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import es.telsato.ZGZsidustaxi4you.widget.ProgrammedLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;

/**
 * The fragment also acts as the cancel-result listener: it passes itself to
 * SidusHelper.CancelBookForTaxi, so cancelBook receives the reply.
 */
public class ProgrammedServicesFragment extends Fragment implements SidusHelper.SyncAppCancelBookListener {
    private LinearLayout lista;
    /**
     * Id of the expedient last opened in the detail panel. The delete button sends it, and
     * cancelBook matches against it and resets it to -1 on a match.
     */
    private int selectedExpedientId;
    private TextView origenTextEdit;
    private TextView destinoTexView;
    private TextView dateTextView;
    private TableRow destino;
    private Button cancelar;
    private Button eliminar;
    private ConstraintLayout detail;
    private TextView recorridoPriceText;
    private TextView supplementText;
    private Button confirmar;
    private View confirmarBar;
    private ConstraintLayout confirmation;
    private TextView confirmationTitle;
    private TextView ticketText;
    private ImageView logo;
    private CircularProgressIndicator loadingSpinner;
    private TextView priceText;
    private TextView constraintsText;
    private View separatorBar;
    /**
     * Context saved in onAttach. It is used to build list rows, to resolve restriction strings and
     * as the context for the cancel request.
     */
    private Context contexto;
    private View dividerConstraints;
    /**
     * True from the delete tap until the delayed block in cancelBook runs; while it is set, goBack
     * returns at once, so the overlay cannot be dismissed mid-request.
     */
    private boolean cancelling;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        contexto = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_programmed_services_v2, container, false);

        lista = view.findViewById(R.id.programados);
        detail = view.findViewById(R.id.detail);
        confirmation = view.findViewById(R.id.confirmation);
        origenTextEdit = view.findViewById(R.id.origenTextEdit);
        destinoTexView = view.findViewById(R.id.destinoTextView);
        dateTextView = view.findViewById(R.id.dateTextEdit);
        destino = view.findViewById(R.id.destino);
        cancelar = view.findViewById(R.id.cancelar);
        eliminar = view.findViewById(R.id.eliminar);
        confirmar = view.findViewById(R.id.confirmar);
        confirmarBar = view.findViewById(R.id.confirmarBar);
        separatorBar = view.findViewById(R.id.separatorBar);
        recorridoPriceText = view.findViewById(R.id.recorridoPriceTextEdit);
        supplementText = view.findViewById(R.id.supplementTextEdit);
        confirmationTitle = view.findViewById(R.id.confirmationTitle);
        ticketText = view.findViewById(R.id.ticketText);
        priceText = view.findViewById(R.id.priceTextEdit);
        constraintsText = view.findViewById(R.id.constraintsText);
        dividerConstraints = view.findViewById(R.id.constraintsDivider);
        loadingSpinner = view.findViewById(R.id.loadingSpinner);
        logo = view.findViewById(R.id.logo);

        ((View) loadingSpinner.getParent()).setVisibility(View.GONE);
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));
        logo.setImageBitmap(Manager.getManager().central.logoBitmap);
        // The confirmation overlay and the detail panel both start hidden; only a row tap or the
        // cancel flow shows them.
        confirmation.setVisibility(View.GONE);

        Rotate3dAnimation animation = new Rotate3dAnimation(-5, 5,
                200, 65, 0.5f, false);
        animation.setInterpolator(new LinearInterpolator());
        // A 500 ms animation repeated forever in reverse mode, so the logo swings back and forth
        // instead of jumping back to its start.
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        logo.startAnimation(animation);

        ImageView origin = view.findViewById(R.id.image_origin);
        origin.setImageTintList(Manager.getManager().colors.getAux1ColorList());

        ImageView destination = view.findViewById(R.id.image_destination);
        destination.setImageTintList(Manager.getManager().colors.getAux2ColorList());

        cancelar.setTextColor(Manager.getManager().colors.getMainColorList());
        eliminar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        detail.setVisibility(View.GONE);

        // Closes the detail panel only; the selected id stays set.
        cancelar.setOnClickListener(cancelar -> {
            detail.setVisibility(View.GONE);
        });

        eliminar.setOnClickListener(eliminar -> {
            // Hides the dismiss button and its bar so the overlay cannot be closed while the
            // request runs; cancelBook shows them again.
            confirmarBar.setVisibility(View.GONE);
            confirmar.setVisibility(View.GONE);

            cancelling = true;
            // With the navigation icon removed there is no toolbar back button during the request;
            // cancelBook puts an icon back after its delay.
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(null);
            // The fragment itself is the listener, so the result arrives in cancelBook. setLoading
            // runs after the request is sent and swaps the detail panel for the loading overlay.
            SidusHelper.CancelBookForTaxi(contexto, selectedExpedientId, 0, this);
            setLoading();
        });

        confirmar.setOnClickListener(confirmar -> {
            confirmation.setVisibility(View.GONE);
        });

        Manager.getManager().toolbar.show(getString(R.string.Programmed_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        // Toolbar navigation goes through goBack, the same path as the system back button.
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(v -> { goBack(); });
        // The list is rebuilt each time the view is created, from the user's programmed services
        // held by Manager.
        refreshExpedients();

        return view;
    }

    /**
     * One back press closes whichever of the detail panel and confirmation overlay is open. Only
     * when both are hidden does it navigate away, passing drawer=true in the bundle.
     */
    private void goBack() {
        if (cancelling) return;

        if (detail.getVisibility() == View.VISIBLE || confirmation.getVisibility() == View.VISIBLE) {
            detail.setVisibility(View.GONE);
            confirmation.setVisibility(View.GONE);
        } else {
            Bundle bun = new Bundle();
            bun.putBoolean("drawer", true);
            NavHostFragment.findNavController(ProgrammedServicesFragment.this).navigate(R.id.action_programmedServicesFragment_to_direccionesFragment, bun);
        }
    }

    /**
     * Fills the placeholder row shown when the list is empty. The tint is applied only when a tint
     * list is given; otherwise the drawable keeps its own colors.
     */
    private void configureNoAddressAdapter(View v, String text, float textSize, Drawable drawable, ColorStateList tintList) {
        ((TextView) v.findViewById(R.id.text)).setText(text);
        ((TextView) v.findViewById(R.id.text)).setTextSize(textSize);
        ((ImageView)v.findViewById(R.id.image)).setImageDrawable(drawable);

        if (tintList != null) ((ImageView)v.findViewById(R.id.image)).setImageTintList(tintList);
    }

    /**
     * Turns the confirmation overlay into a loading state: spinner container shown, larger title
     * in the main color, separator and ticket text hidden, detail panel closed.
     */
    private void setLoading() {
        ((View) loadingSpinner.getParent()).setVisibility(View.VISIBLE);
        confirmationTitle.setTextSize(22);
        separatorBar.setVisibility(View.GONE);
        confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.VISIBLE);
        ticketText.setVisibility(View.GONE);
        confirmationTitle.setText(getString(R.string.ProgrammedModalDetail_TextLoading));
    }

    /**
     * Turns the same overlay into a message: spinner hidden, grey 18sp title, separator and ticket
     * text shown. It reverses every change setLoading makes, so the two can alternate.
     */
    private void setConfirmationWindow(String topText, String bottomText) {
        ((View) loadingSpinner.getParent()).setVisibility(View.GONE);
        confirmationTitle.setTextSize(18);
        separatorBar.setVisibility(View.VISIBLE);
        confirmationTitle.setTextColor(Color.parseColor("#555555"));
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.VISIBLE);
        ticketText.setVisibility(View.VISIBLE);
        ticketText.setText(bottomText);
        confirmationTitle.setText(topText);
    }

    private void refreshExpedients() {
        // Clearing first lets this run again after a cancellation without duplicating rows.
        lista.removeAllViews();

        if (Manager.getManager().user.programmedServices.size() > 0) {
            for (ExpedientEntity e : Manager.getManager().user.programmedServices) {
                // Each row's click listener captures its own expedient e, so the detail panel
                // shows the tapped entry.
                ProgrammedLayout v = new ProgrammedLayout(contexto, e, "programado");
                configureAddressAdapter(v, e);
                lista.addView(v);

                v.setOnClickListener(click -> {
                    Gson gson = new Gson();
                    // Prints the tapped expedient as JSON to standard output.
                    System.out.println(gson.toJson(e));

                    // The price block appears only for a positive amount, and its breakdown rows
                    // only when the supplement is also positive. The total is their sum, formatted
                    // to two decimals with the default locale: 12.5 and 2 give 12.50€, 2.00€ and
                    // 14.50€.
                    if (e.ammount > 0) {
                        ((View) recorridoPriceText.getParent().getParent()).setVisibility(View.VISIBLE);

                        if (e.supplement > 0) {
                            ((View) recorridoPriceText.getParent()).setVisibility(View.VISIBLE);
                            ((View) supplementText.getParent()).setVisibility(View.VISIBLE);

                            recorridoPriceText.setText(String.format("%.02f€", e.ammount));
                            supplementText.setText(String.format("%.02f€", e.supplement));
                        } else {
                            ((View) recorridoPriceText.getParent()).setVisibility(View.GONE);
                            ((View) supplementText.getParent()).setVisibility(View.GONE);
                        }

                        priceText.setText(String.format("%.02f€", e.ammount + e.supplement));
                    } else {
                        ((View) recorridoPriceText.getParent().getParent()).setVisibility(View.GONE);
                    }

                    // comments is dereferenced here, so it must be non-null. The restrictions line
                    // appears when there is a positive constraint value or a comment containing a
                    // pipe.
                    if (e.constraints > 0 || e.comments.contains("|")) {
                        constraintsText.setVisibility(View.VISIBLE);
                        dividerConstraints.setVisibility(View.VISIBLE);

                        int value = e.constraints;

                        // Sorts the shared restriction list in place on each tap, using its
                        // elements' own ordering.
                        Collections.sort(Manager.getManager().central.restrictionList);

                        String text = "";

                        // Walks the sorted list and subtracts each positive restriction value that
                        // still fits in the remainder, naming each one taken. With the order 4, 2,
                        // 1 and constraints 5: 4 fits (leaving 1), 2 does not, 1 fits, giving two
                        // names. Any remainder that no value fits is dropped without output.
                        for (int i = 0; i < Manager.getManager().central.restrictionList.size(); ++i) {
                            if (value >= Manager.getManager().central.restrictionList.get(i).restrictionValue &&
                                    value > 0 && Manager.getManager().central.restrictionList.get(i).restrictionValue > 0) {
                                value -= Manager.getManager().central.restrictionList.get(i).restrictionValue;
                                if (!text.isEmpty()) text += ", ";
                                // Manager.getId turns the description into a string resource id,
                                // which is then read through the saved context.
                                text += contexto.getString(Manager.getId(Manager.getManager().central.restrictionList.get(i).description, R.string.class));
                            }
                        }

                        if (e.comments.contains("|")) {
                            // split takes a regex, so the pipe is escaped. Index 1 is the text
                            // between the first and second pipe: "a|b|c" yields "b", and the limit
                            // -1 keeps the empty text after a pipe at the end: "a|" yields "".
                            String comment = e.comments.split("\\|", -1)[1];

                            // The comment text follows the restriction names, separated by a comma
                            // when both exist.
                            if (!text.isEmpty()) text += ", ";
                            text += comment;
                        }

                        constraintsText.setText(getString(R.string.ProgrammedModalDetail_Restricciones) + " " + text);
                    } else {
                        constraintsText.setVisibility(View.GONE);
                        dividerConstraints.setVisibility(View.GONE);
                    }

                    origenTextEdit.setText(e.orgStreet + " (" + e.orgCity + ")");

                    try {
                        // Calendar.MONTH is zero-based, hence the +1. Day, month, hour and minute
                        // are padded to two digits and the year is not, so month index 2 prints as
                        // 03.
                        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Calendar date = Calendar.getInstance();
                        date.setTime(formateador.parse(e.startDateTime));
                        dateTextView.setText(String.format("%02d", date.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d",date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR) + " " + String.format("%02d", date.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", date.get(Calendar.MINUTE)));
                    } catch (ParseException exception) {
                        System.out.println("Error al cargar fecha expediente");
                    }

                    // Recorded only after the panel is filled, ready for the delete button.
                    selectedExpedientId = e.idProgrammedExpedient;

                    // The detail's destination row is shown only for a non-null, non-empty street.
                    if (e.dstStreet != null && !e.dstStreet.isEmpty()) {
                        destino.setVisibility(View.VISIBLE);
                        destinoTexView.setText(e.dstStreet + " (" + e.dstCity + ")");
                    } else {
                        destino.setVisibility(View.GONE);
                    }

                    detail.setVisibility(View.VISIBLE);
                });
            }
        } else {
            // With no services, a single placeholder row is inflated without a parent and then
            // added to the list.
            View v = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);
            configureNoAddressAdapter(v, getString(R.string.Programmed_NotProgrammed), 15, getResources().getDrawable(R.drawable.programmed_calendar, null), null);
            lista.addView(v);
        }
    }

    /**
     * Fills one list row: origin with street number, destination hidden when its street is empty,
     * and the start time in the same day/month/year hour:minute form as the detail panel.
     */
    private void configureAddressAdapter(View v, ExpedientEntity e) {
        ((TextView) v.findViewById(R.id.text_origin)).setText(e.orgStreet + " " + e.orgStreetNumber + " (" + e.orgCity + ")");

        // dstStreet is dereferenced here, so it must be non-null for every listed expedient.
        if (e.dstStreet.isEmpty() || e.dstStreet == "") {
            ((View) v.findViewById(R.id.text_destination).getParent()).setVisibility(View.GONE);
        } else {
            ((TextView) v.findViewById(R.id.text_destination)).setText(e.dstStreet + " " + e.dstStreetNumber + " (" + e.dstCity + ")");
        }

        try {
            SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Calendar date = Calendar.getInstance();
            date.setTime(formateador.parse(e.startDateTime));
            ((TextView) v.findViewById(R.id.date)).setText(String.format("%02d", date.get(Calendar.DAY_OF_MONTH)) + "/" + String.format("%02d",date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR) + " " + String.format("%02d", date.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", date.get(Calendar.MINUTE)));
        } catch (ParseException exception) {
            // On a parse failure the row's date view keeps its layout text.
            System.out.println("Error al cargar fecha expediente");
        }
    }

    @Override
    public void cancelBook(String result) {
        // Any result other than Success, in any letter case, takes the error branch.
        if (result.equalsIgnoreCase("Success")) {
            ExpedientEntity cancelled = null;

            // Finds the cancelled expedient by the selected id. The id is reset to -1 at the first
            // match, so later entries match only if their own id is -1.
            for (ExpedientEntity expedient : Manager.getManager().user.programmedServices) {
                if (expedient.idProgrammedExpedient == selectedExpedientId) {
                    selectedExpedientId = -1;
                    detail.setVisibility(View.GONE);
                    cancelled = expedient;
                }
            }

            // The restoration is posted to the main looper 1.5 seconds later, so the loading
            // overlay stays up at least that long. Both branches restore the dismiss button, its
            // bar and the toolbar icon, clear cancelling and only then show the message.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                confirmar.setVisibility(View.VISIBLE);
                confirmarBar.setVisibility(View.VISIBLE);
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
                Manager.getManager().toolbar.showToolbar();

                cancelling = false;
                setConfirmationWindow(getString(R.string.ProgrammedModalSuccess_Title), getString(R.string.ProgrammedModalSuccess_Text));
            }, 1500);

            // The list is updated right away, before the delayed message appears.
            Manager.getManager().user.programmedServices.remove(cancelled);
            refreshExpedients();
        } else {
            // Same delayed restoration, ending with the error title and text.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                confirmar.setVisibility(View.VISIBLE);
                confirmarBar.setVisibility(View.VISIBLE);
                Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
                Manager.getManager().toolbar.showToolbar();

                cancelling = false;
                setConfirmationWindow(getString(R.string.ProgrammedModalSuccess_TitleError), getString(R.string.ProgrammedModalSuccess_TextError));
            }, 1500);
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registered with the view lifecycle owner, so the callback is removed when the view is
        // destroyed and back presses reach goBack only while the view exists.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);
    }
}
