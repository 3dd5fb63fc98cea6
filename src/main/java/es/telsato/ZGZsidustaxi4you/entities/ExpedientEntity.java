/*
 * Data record for one service: its origin and destination, price fields and start time. Its only
 * logic reads startDateTime as a timestamp, so services can be sorted and counted down.
 */
package es.telsato.ZGZsidustaxi4you.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * A service (expedient) of the user: immediate, served or programmed.
 */
public class ExpedientEntity implements Comparable<ExpedientEntity> {
    public int idExpedient;
    public int idProgrammedExpedient;
    public Integer resourceserveit;
    public String orgStreet = "";
    public String orgStreetNumber = "";
    public String orgCity = "";
    public double orgLatitude;
    public double orgLongitude;
    public String dstStreet = "";
    public String dstStreetNumber = "";
    public String dstCity = "";
    public double dstLatitude;
    public double dstLongitude;
    public String comments = "";
    public int constraints;
    public float ammount;
    public float supplement;
    public int closedPriceMode;
    public String startDateTime = "";
    public int day;
    public int month;
    public int year;
    public int hour;
    public int minute;

    // Start time in milliseconds, or Long.MAX_VALUE when it can't be read
    public long getStartTime() {
        try {
            // Parsed in the device's default time zone, using a literal T and no zone. A null
            // string or any other layout gives Long.MAX_VALUE, which sorts such services last in
            // compareTo.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(startDateTime).getTime();
        } catch (ParseException | NullPointerException e) {
            return Long.MAX_VALUE;
        }
    }

    // Earliest start first
    @Override
    public int compareTo(ExpedientEntity other) {
        return Long.compare(getStartTime(), other.getStartTime());
    }
}
