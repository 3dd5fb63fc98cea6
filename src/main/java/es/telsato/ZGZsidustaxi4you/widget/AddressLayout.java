package es.telsato.ZGZsidustaxi4you.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppStreet;

/**
 * A row of the address search: views text, text2 and image. tag names the row (GPS, a saved
 * address or the search id) and candidato is the street found, null for the fixed rows.
 */
public class AddressLayout extends LinearLayout {
    public String tag;
    public SidusAppStreet candidato;

    public AddressLayout(Context context, String tag) {
        this(context, null, tag);
    }

    public AddressLayout(Context context, SidusAppStreet candidate, String tag) {
        super(context);
        this.tag = tag;
        this.candidato = candidate;
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.row_address, this, true);
    }
}
