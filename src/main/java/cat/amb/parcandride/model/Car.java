/*
 * Holds one vehicle. The four-argument constructor sets id, plate, brand and colour. The blocked
 * flag, blocked zone code and block message start as false or null and change only through their
 * setters. The no-argument constructor leaves every field at its default.
 */
package cat.amb.parcandride.model;

import java.io.Serializable;

/**
 * A user's vehicle. Serializable so it can travel as an intent extra, and stored inside User as
 * Gson JSON. The block fields come only from the plates list response.
 */
public class Car implements Serializable {
    private String id;

    private String plate;

    private String brand;

    private String color;

    /**
     * getBlocked returns this flag, which stays false unless setBlocked is called.
     */
    private boolean blocked;

    private String zoneCodeBlocked;

    /**
     * This stays null unless setBlockMessage is called.
     */
    private String blockMessage;

    public Car() {
    }

    public Car(String id, String plate, String brand, String color) {
        this.id = id;
        this.plate = plate;
        this.brand = brand;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setZoneCodeBlocked(String zoneCodeBlocked) {
        this.zoneCodeBlocked = zoneCodeBlocked;
    }

    public String getBlockMessage() {
        return blockMessage;
    }

    public void setBlockMessage(String blockMessage) {
        this.blockMessage = blockMessage;
    }
}
