/*
 * Plain holder for one zone. Each field is set through its own setter with no checks, and any
 * field a setter never reaches stays null. The tests show a zone's name, total spaces and
 * occupancy in its list row. They show its coordinates, description, address, zip code and
 * timetable on the map screen.
 */
package cat.amb.parcandride.model;

import java.io.Serializable;

/**
 * A P+R parking zone from the zones list. Serializable so it can travel as an intent extra. The
 * coordinates and space counts are objects and stay null when the response lacks them.
 */
public class ZonaPR implements Serializable {
    private String name;

    private String code;

    private String description;

    /**
     * The type is Float rather than float, so an absent coordinate is null instead of 0. Unboxing
     * a null value throws NullPointerException.
     */
    private Float coordX;

    private Float coordY;

    private String timetable;

    /**
     * The type is Integer, so a missing count stays null and cannot be mistaken for zero.
     */
    private Integer totalSpaces;

    private Integer filledSpaces;

    /**
     * LOW, MEDIUM or HIGH.
     */
    private String occupancyRate;

    private String address;

    private String zipCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Float getCoordX() {
        return coordX;
    }

    public void setCoordX(Float coordX) {
        this.coordX = coordX;
    }

    public Float getCoordY() {
        return coordY;
    }

    public void setCoordY(Float coordY) {
        this.coordY = coordY;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }

    public Integer getTotalSpaces() {
        return totalSpaces;
    }

    public void setTotalSpaces(Integer totalSpaces) {
        this.totalSpaces = totalSpaces;
    }

    public void setFilledSpaces(Integer filledSpaces) {
        this.filledSpaces = filledSpaces;
    }

    public String getOccupancyRate() {
        return occupancyRate;
    }

    /**
     * The value is stored as given, with no check. The tests pass FULL, and ZonasAdapter shows it
     * the same way as HIGH.
     */
    public void setOccupancyRate(String occupancyRate) {
        this.occupancyRate = occupancyRate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
