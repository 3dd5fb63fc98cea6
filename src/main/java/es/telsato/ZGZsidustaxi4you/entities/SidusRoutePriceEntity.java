package es.telsato.ZGZsidustaxi4you.entities;

/**
 * Answer of AppRouteInfoAndPrice. _state 1 means the route could be priced.
 */
public class SidusRoutePriceEntity {
    public int _state;
    public int _closedPriceMode;
    public float _totalPrice;
    public float _supplement;
    public float _distance;
}
