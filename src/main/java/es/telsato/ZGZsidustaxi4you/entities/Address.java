package es.telsato.ZGZsidustaxi4you.entities;

/**
 * A picked address: coordinates plus the long and short street texts, city, door number and, for
 * points of interest, their description in ip.
 */
public class Address {
    public double latitude;
    public double longitude;
    public String address = "";
    public String shortAddress = "";
    public String city = "";
    public String number = "";
    public String ip = "";

    public Address() {
    }

    public Address(Address other) {
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.address = other.address;
        this.shortAddress = other.shortAddress;
        this.city = other.city;
        this.number = other.number;
        this.ip = other.ip;
    }

    public void reset() {
        latitude = 0;
        longitude = 0;
        address = "";
        shortAddress = "";
        city = "";
        number = "";
        ip = "";
    }

    // Holds a position when both coordinates are set
    public boolean checkAddress() {
        return latitude != 0 && longitude != 0;
    }
}
