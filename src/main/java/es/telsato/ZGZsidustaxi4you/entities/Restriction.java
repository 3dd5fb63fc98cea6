package es.telsato.ZGZsidustaxi4you.entities;

/**
 * A restriction or extra of the central. restrictionValue is its bit in the constraints mask (0 for
 * extras sent as text) and extraValue the supplement it adds to the price.
 */
public class Restriction implements Comparable<Restriction> {
    public String description = "";
    public int restrictionValue;
    public int extraValue;
    public boolean checked;

    public Restriction() {
    }

    public Restriction(Restriction other, String description) {
        this.description = description;
        this.restrictionValue = other.restrictionValue;
        this.extraValue = other.extraValue;
        this.checked = other.checked;
    }

    // Larger bit values first
    @Override
    public int compareTo(Restriction other) {
        return Integer.compare(other.restrictionValue, restrictionValue);
    }
}
