/*
 * Declares only a callback that receives a named route as a list of map points.
 */
package es.telsato.ZGZsidustaxi4you.tools;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Route drawing callbacks.
 */
public class CercaliaHelper {

    public interface SyncRecorridoListener {

        void refreshRecorrido(String name, List<LatLng> list);

    }
}
