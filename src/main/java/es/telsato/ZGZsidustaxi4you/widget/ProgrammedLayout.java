package es.telsato.ZGZsidustaxi4you.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.ExpedientEntity;

/**
 * A row of the programmed and history lists: views date, text_origin and text_destination (the
 * latter inside its own row, which callers hide when there is no destination).
 */
public class ProgrammedLayout extends LinearLayout {

    public ProgrammedLayout(Context context, ExpedientEntity expedient, String type) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.row_programmed, this, true);
        ((ImageView) findViewById(R.id.programmed_origin_icon)).setImageTintList(Manager.getManager().colors.getAux1ColorList());
        ((ImageView) findViewById(R.id.programmed_destination_icon)).setImageTintList(Manager.getManager().colors.getAux2ColorList());
    }
}
