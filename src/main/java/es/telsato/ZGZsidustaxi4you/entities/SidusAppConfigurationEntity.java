/*
 * Plain data holder with no logic. It carries the central's identity, service switches,
 * programmed-booking limits, payment mode, contact phones, province, default map position, six
 * colour strings, the restrictions and extras, and the slider's slides.
 */
package es.telsato.ZGZsidustaxi4you.entities;

import java.util.ArrayList;

/**
 * Answer of GetAppConfiguration: the central's settings.
 */
public class SidusAppConfigurationEntity {
    public String message;
    public boolean active;
    public String centralName;
    public String companyName;
    public String description;
    public String logoUrl;
    public String serverUrl;
    public String privatePolicyUrl;
    public int immediateActive;
    public int programmedActive;
    public String deltaTimeProgrammed;
    public int maxProgrammedDays;
    public int advanceTimeSearch;
    public int paymentMode;
    public String contactPhone;
    public String phonesWhenNotFound;
    public String provinceName;
    public String provinceCode;
    /**
     * Default coordinates arrive here as numbers, while Manager.Central keeps its defaults as
     * strings.
     */
    public double defaultLatitude;
    public double defaultLongitude;
    public String mainColor;
    public String secondaryColor;
    public String aux1Color;
    public String aux2Color;
    public String text1Color;
    public String text2Color;
    /**
     * Uses the same Restriction type that Manager.Central keeps in its restrictionList.
     */
    public ArrayList<Restriction> restrictionsAndExtrasList;
    public ArrayList<Slide> slideList;

    public static class Slide {
        public String url;
        public String description;
    }
}
