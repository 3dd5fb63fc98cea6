package es.telsato.ZGZsidustaxi4you.entities;

import java.util.ArrayList;

/**
 * Answer of GetAppServices: the phone's immediate, served and programmed services.
 */
public class SidusAppServicesEntity {
    public String message = "";
    public ArrayList<ExpedientEntity> expedientList;
    public ArrayList<ExpedientEntity> servedExpedientList;
    public ArrayList<ExpedientEntity> programmedExpedientList;
}
