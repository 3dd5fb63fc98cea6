package es.telsato.ZGZsidustaxi4you.entities;

/**
 * A street or point of interest found by AppGetStreetFromChars or AppGetStreetFromGPS.
 */
public class SidusAppStreet {
    public String viaTypeShort = "";
    public String viaTypeLong = "";
    public String street;
    public String number = "";
    public String city = "";
    public Double latitude;
    public Double longitude;
    public String poiCode = "";
    public String description = "";
}
