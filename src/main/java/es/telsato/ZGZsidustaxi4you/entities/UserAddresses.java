/*
 * Each saved address starts as an empty Address. The check methods delegate to
 * Address.checkAddress, so a saved address counts only when both its coordinates are non-zero.
 */
package es.telsato.ZGZsidustaxi4you.entities;

/**
 * The user's saved home, work and favourite addresses.
 */
public class UserAddresses {
    public Address houseAddress = new Address();
    public Address workAddress = new Address();
    public Address favouriteAddress = new Address();

    public UserAddresses() {
    }

    /**
     * Copies each of the three addresses through Address's copy constructor, so changing the copy
     * leaves the original's fields as they were.
     */
    public UserAddresses(UserAddresses other) {
        this.houseAddress = new Address(other.houseAddress);
        this.workAddress = new Address(other.workAddress);
        this.favouriteAddress = new Address(other.favouriteAddress);
    }

    public boolean checkHouseAddress() {
        return houseAddress.checkAddress();
    }

    public boolean checkWorkAddress() {
        return workAddress.checkAddress();
    }

    public boolean checkFavouriteAddress() {
        return favouriteAddress.checkAddress();
    }
}
