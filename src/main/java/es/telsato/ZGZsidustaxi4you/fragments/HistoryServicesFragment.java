/*
 * Shows the user's served services as a list of rows and lets the user open a detail panel for one
 * of them and request a ticket for it. refreshExpedients starts one LoadHistory task per entry in
 * the manager's servedServices list. Each task builds a row and fills in its addresses and date,
 * and the row's click handler copies that service into the shared detail views and stores its id
 * in selectedExpedientId. The send button hides the detail, shows the confirmation panel in a
 * loading state, sets asking and calls SidusHelper.AppAskForTicket with that id;
 * getAskTicketResponse later fills the panel with the returned title and message. Toolbar
 * navigation and system back both go through goBack, which closes an open panel before leaving the
 * screen.
 */
package es.telsato.ZGZsidustaxi4you.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;
import es.telsato.ZGZsidustaxi4you.tools.SidusHelper;
import es.telsato.ZGZsidustaxi4you.widget.ProgrammedLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryServicesFragment extends Fragment implements SidusHelper.SyncAskForTicketListener {

    private LinearLayout lista;
    private ConstraintLayout detail;
    private ConstraintLayout confirmation;
    private TextView supplementTextEdit;
    private TextView origenTextEdit;
    private TextView destinoTexView;
    private TableRow destino;
    private TextView fechaTextView;
    private Context contexto;
    private Button cancelar;
    private TextView recorridoPriceTextEdit;
    private Button enviar;
    private ImageView logo;
    private Button confirmar;
    private TextView ticketText;
    private CircularProgressIndicator loadingSpinner;
    private View confirmarBar;
    private View separatorBar;
    private TextView confirmationTitle;
    private TextView priceTextView;
    /**
     * Stays true until the 500 ms timer started by startCounter finishes; row taps are ignored
     * while it is true.
     */
    private boolean loading = true;
    /**
     * Id of the service whose row was last tapped; the send button passes it to the ticket
     * request.
     */
    private int selectedExpedientId;
    /**
     * True from the send tap until the delayed response handler runs. While it is set, goBack
     * returns at once, so neither back nor toolbar navigation can close the loading panel.
     */
    private boolean asking = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so LoadHistory can build rows and the send button can make the ticket request with
        // it.
        this.contexto = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_history_services_v2, container, false);
        lista = inflatedView.findViewById(R.id.programados);
        detail = inflatedView.findViewById(R.id.detail);
        confirmation = inflatedView.findViewById(R.id.confirmation);
        origenTextEdit = inflatedView.findViewById(R.id.origenTextEdit);
        ticketText = inflatedView.findViewById(R.id.ticketText);
        destinoTexView = inflatedView.findViewById(R.id.destinoTextView);
        fechaTextView = inflatedView.findViewById(R.id.fechaTextEdit);
        priceTextView = inflatedView.findViewById(R.id.priceTextEdit);
        recorridoPriceTextEdit = inflatedView.findViewById(R.id.recorridoPriceTextEdit);
        supplementTextEdit = inflatedView.findViewById(R.id.supplementTextEdit);
        destino = inflatedView.findViewById(R.id.destino);
        cancelar = inflatedView.findViewById(R.id.cancelar);
        enviar = inflatedView.findViewById(R.id.enviar);
        confirmar = inflatedView.findViewById(R.id.confirmar);
        logo = inflatedView.findViewById(R.id.logo);
        confirmarBar = inflatedView.findViewById(R.id.confirmarBar);
        separatorBar = inflatedView.findViewById(R.id.separatorBar);
        confirmationTitle = inflatedView.findViewById(R.id.confirmationTitle);
        loadingSpinner = inflatedView.findViewById(R.id.loadingSpinner);
        ((View) loadingSpinner.getParent()).setVisibility(View.GONE);
        loadingSpinner.setIndicatorColor(Color.parseColor(Manager.getManager().colors.mainColor));

        logo.setImageBitmap(Manager.getManager().central.logoBitmap);


        ((ImageView) inflatedView.findViewById(R.id.image_origin)).setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ((ImageView) inflatedView.findViewById(R.id.image_destination)).setImageTintList(Manager.getManager().colors.getAux2ColorList());

        cancelar.setTextColor(Manager.getManager().colors.getText2ColorList());
        cancelar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        confirmar.setBackgroundTintList(Manager.getManager().colors.getMainColorList());
        // Both overlay panels start hidden so the list shows first.
        detail.setVisibility(View.GONE);
        confirmation.setVisibility(View.GONE);

        cancelar.setOnClickListener(v -> {
            detail.setVisibility(View.GONE);
        });

        confirmar.setOnClickListener(v -> {
            confirmation.setVisibility(View.GONE);
        });

        enviar.setVisibility(View.VISIBLE);
        // The loading state is set up before the request: the panel is shown with the loading
        // title, the result views are hidden and the navigation icon is removed. Together with
        // asking, this keeps the user on the panel until getAskTicketResponse restores it.
        enviar.setOnClickListener(view -> {
            ((View) loadingSpinner.getParent()).setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            confirmation.setVisibility(View.VISIBLE);
            asking = true;
            confirmationTitle.setText(R.string.HistoryModalDetail_TextLoading);
            confirmationTitle.setTextSize(22);
            confirmationTitle.setTextColor(Color.parseColor(Manager.getManager().colors.mainColor));
            separatorBar.setVisibility(View.GONE);
            ticketText.setVisibility(View.GONE);
            confirmarBar.setVisibility(View.GONE);
            confirmar.setVisibility(View.GONE);
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(null);
            // This fragment is passed as the listener; the outcome comes back through
            // getAskTicketResponse.
            SidusHelper.AppAskForTicket(contexto, selectedExpedientId, this);
        });


        // The toolbar is shared through Manager, so this screen sets its own title, icon and click
        // handler every time its view is created.
        Manager.getManager().toolbar.show(getString(R.string.History_NavbarTitle));
        Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.zgz_back, null));
        Manager.getManager().toolbar.getToolbar().setNavigationOnClickListener(view -> {
            goBack();
        });

        // A ParseException here is only printed; the inflated view is still returned.
        try {
            this.refreshExpedients();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inflatedView;
    }


    /**
     * Panels close one per press, detail before confirmation. With neither open, the app goes to
     * the addresses screen with the boolean "drawer" argument set to true. Nothing happens while a
     * ticket request is pending.
     */
    private void goBack() {
        if (asking)
            return;
        if (detail.getVisibility() == View.VISIBLE) {
            detail.setVisibility(View.GONE);
        } else if (confirmation.getVisibility() == View.VISIBLE) {
            confirmation.setVisibility(View.GONE);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("drawer", true);
            NavHostFragment.findNavController(HistoryServicesFragment.this).navigate(R.id.action_historyServicesFragment_to_direccionesFragment, bundle);
        }
    }


    //NO-ADDRESS ADAPTER//
    private void configureNoAddressAdapter(View adapter, String texto, float textSize, Drawable icon, ColorStateList iconColor) {
        ((TextView) adapter.findViewById(R.id.text)).setText(texto);
        ((TextView) adapter.findViewById(R.id.text)).setTextSize(textSize);
        ((ImageView) adapter.findViewById(R.id.image)).setImageDrawable(icon);
        // With a null iconColor the image keeps the tint it was inflated with.
        if (iconColor != null)
            ((ImageView) adapter.findViewById(R.id.image)).setImageTintList(iconColor);
    }

    /**
     * Clears the list, then either starts one LoadHistory task per served service or adds a single
     * placeholder row when there are none. In both cases it starts the counter that ends the
     * loading period.
     */
    private void refreshExpedients() throws ParseException {
        //Borramos todos los elementos del listview
        lista.removeAllViews();
        if (Manager.getManager().user.servedServices.size() > 0) {
            for (final ExpedientEntity expedient : Manager.getManager().user.servedServices) {
                // Each task adds its row in its own onPostExecute, so rows appear as the tasks
                // complete.
                new LoadHistory().execute(expedient);
            }
            // Prints the served services list as JSON to standard output.
            System.out.println(new Gson().toJson(Manager.getManager().user.servedServices));
        } else {
            // The placeholder uses the no-address layout with the history icon, text size 15 and
            // no tint.
            View adapter = getLayoutInflater().inflate(R.layout.no_address_custom_adapter, null, false);
            configureNoAddressAdapter(adapter, getString(R.string.History_NotProgrammed), 15, getResources().getDrawable(R.drawable.history_icon, null), null);
            lista.addView(adapter);
        }

        startCounter();
    }

    private void startCounter() {
        // Both the duration and the interval are 500 ms, so onTick does nothing useful and
        // onFinish clears loading after about half a second.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                loading = false;
            }
        }.start();
    }

    /**
     * Turns text of the form year-month-dayThours:minutes:seconds into day/month/year
     * hours:minutes, dropping the seconds. Both formats use the default time zone and locale, so
     * the clock time is not shifted. SimpleDateFormat.parse reads from the start and may ignore
     * trailing text, but a string that does not match the pattern throws ParseException.
     */
    private String formatDate(String date) throws ParseException {
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date parsedDate = parser.parse(date);
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        return myFormat.format(parsedDate).trim();
    }

    /**
     * Labels are built as "street, number (city)". The ", number" part is left out when the number
     * is null or empty, so street "A", number "5" and city "C" give "A, 5 (C)", while an empty
     * number gives "A (C)". When the destination street is null or empty, the whole destination
     * line is hidden.
     */
    private void configureAddressAdapter(View adapter, ExpedientEntity expedient) throws ParseException {
        ((TextView) adapter.findViewById(R.id.text_origin)).setText(expedient.orgStreet + (expedient.orgStreetNumber != null && !expedient.orgStreetNumber.isEmpty() ? ", " + expedient.orgStreetNumber : "") + " (" + expedient.orgCity + ")");
        if (expedient.dstStreet != null && !expedient.dstStreet.isEmpty())
            ((TextView) adapter.findViewById(R.id.text_destination)).setText(expedient.dstStreet + (expedient.dstStreetNumber != null && !expedient.dstStreetNumber.isEmpty() ? ", " + expedient.dstStreetNumber : "") + " (" + expedient.dstCity + ")");
        else
            ((View) adapter.findViewById(R.id.text_destination).getParent()).setVisibility(View.GONE);
        // A missing or empty start time shows "No definida". A ParseException from formatDate
        // propagates to LoadHistory, which catches it and returns false.
        String date = expedient.startDateTime != null && !expedient.startDateTime.isEmpty() ? formatDate(expedient.startDateTime) : "No definida";
        ((TextView) adapter.findViewById(R.id.date)).setText(date);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback is registered with the view's lifecycle owner, so it is removed with the
        // view, and system back takes the same path as the toolbar icon.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        goBack();
                    }
                });
    }

    @Override
    public void getAskTicketResponse(int title, int msg) {
        // title and msg are string resource ids. Posting to the main looper lets the listener be
        // called from any thread, and the result is applied 750 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The screen may have gone meanwhile (e.g. turned), and its views with it.
            if (!isAdded())
                return;
            asking = false;
            confirmarBar.setVisibility(View.VISIBLE);
            confirmar.setVisibility(View.VISIBLE);
            // A navigation icon is put back, using a different drawable than the one set in
            // onCreateView. The click handler from onCreateView is still attached, so goBack works
            // again once asking is false.
            Manager.getManager().toolbar.getToolbar().setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_material, null));
            Manager.getManager().toolbar.showToolbar();
            ((View) loadingSpinner.getParent()).setVisibility(View.GONE);
            ticketText.setVisibility(View.VISIBLE);
            separatorBar.setVisibility(View.VISIBLE);
            confirmationTitle.setText(getString(title));
            confirmationTitle.setTextColor(Color.parseColor("#555555"));
            confirmationTitle.setTextSize(18);
            // The message is shown in ticketText, and the confirm button made visible above closes
            // the panel.
            ticketText.setText(getString(msg));
        }, 750);
    }

    /**
     * Builds one row per service. The row is kept in rowView so onPostExecute can attach it on the
     * main thread.
     */
    private class LoadHistory extends AsyncTask<ExpedientEntity, Void, Boolean> {
        /**
         * Set in doInBackground and read in onPostExecute. onPostExecute adds it whatever the
         * returned result is.
         */
        View rowView;

        @Override
        protected Boolean doInBackground(final ExpedientEntity... params) {
            final ExpedientEntity expedient = params[0];
            ProgrammedLayout row = new ProgrammedLayout(contexto, expedient, "programado");
            rowView = row;
            try {
                configureAddressAdapter(row, expedient);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }

            // All rows share the one set of detail views, so a tap overwrites whatever the
            // previous tap showed. Taps during the loading period do nothing.
            row.setOnClickListener(view -> {
                if (loading)
                    return;
                try {
                    // A date that fails to parse is printed and the date field keeps its previous
                    // text.
                    fechaTextView.setText(expedient.startDateTime != null && !expedient.startDateTime.isEmpty() ? formatDate(expedient.startDateTime) : "No definida");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                origenTextEdit.setText(expedient.orgStreet + (expedient.orgStreetNumber != null && !expedient.orgStreetNumber.isEmpty() ? ", " + expedient.orgStreetNumber : "") + " (" + expedient.orgCity + ")");
                // The price section appears only when ammount is above 0; with ammount at 0 or
                // less it stays hidden even if there is a supplement. The route and supplement
                // breakdown rows appear only when supplement is also above 0.
                if (expedient.ammount > 0) {
                    ((View) supplementTextEdit.getParent().getParent()).setVisibility(View.VISIBLE);
                    if (expedient.supplement > 0) {
                        ((View) supplementTextEdit.getParent()).setVisibility(View.VISIBLE);
                        ((View) recorridoPriceTextEdit.getParent()).setVisibility(View.VISIBLE);
                        supplementTextEdit.setText(String.format("%.02f\u20ac", expedient.supplement));
                        recorridoPriceTextEdit.setText(String.format("%.02f\u20ac", expedient.ammount));

                    } else {
                        ((View) recorridoPriceTextEdit.getParent()).setVisibility(View.GONE);
                        ((View) supplementTextEdit.getParent()).setVisibility(View.GONE);
                    }
                    // The total is ammount plus supplement, shown with two decimals and a euro
                    // sign in the default locale: 12.5 and 1.2 give 13.70€, written with the
                    // locale's decimal separator.
                    priceTextView.setText(String.format("%.02f\u20ac", expedient.ammount + expedient.supplement));
                } else {
                    ((View) supplementTextEdit.getParent().getParent()).setVisibility(View.GONE);
                }
                // Stored so the send button requests the ticket for the service shown in the
                // detail panel.
                selectedExpedientId = expedient.idExpedient;
                // The destination row follows the same rule as the list row: it is hidden when the
                // destination street is null or empty.
                if (expedient.dstStreet != null && !expedient.dstStreet.isEmpty()) {
                    destino.setVisibility(View.VISIBLE);
                    destinoTexView.setText(expedient.dstStreet + (expedient.dstStreetNumber != null && !expedient.dstStreetNumber.isEmpty() ? ", " + expedient.dstStreetNumber : "") + " (" + expedient.dstCity + ")");
                } else {
                    destino.setVisibility(View.GONE);
                }

                detail.setVisibility(View.VISIBLE);
            });
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, where the row is attached to the list.
            lista.addView(rowView);
        }
    }
}
