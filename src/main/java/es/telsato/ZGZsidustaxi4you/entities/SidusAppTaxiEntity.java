package es.telsato.ZGZsidustaxi4you.entities;

/**
 * Answer of AppAskForTaxi, AppBookTaxi and AppAskForTaxiPositionEnh.
 */
public class SidusAppTaxiEntity {
    public String errorMessage = "";
    public SidusAppResourceEntity resourceEntity = new SidusAppResourceEntity();

    /**
     * The taxi (resource) serving the expedient, with its position and route.
     */
    public static class SidusAppResourceEntity {
        public int idExpedient;
        public int programmedExpedientId;
        public Integer idResource;
        public double resourceLatitude;
        public double resourceLongitude;
        public int state;
        public int carState;
        public String nameDriver = "";
        public String carMark = "";
        public String carModel = "";
        public String idCar = "";
        public String route = "";
        public double routingDistanceToService;
        public int routingTimeToService;
    }
}
