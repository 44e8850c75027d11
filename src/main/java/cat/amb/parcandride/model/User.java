/*
 * Holds the signed-in account as given to the twelve-argument constructor, which is its only
 * constructor. Afterwards only the name, surname, DNI/NIE and cars list can be changed. The id,
 * e-mail, status, dates, reason and counts stay as constructed.
 */
package cat.amb.parcandride.model;

import java.util.Date;
import java.util.List;

/**
 * The signed-in account, built by MyUser and stored as Gson JSON through Utils.setUser. The cars
 * list is the stored one, so callers that change it must save the user again.
 */
public class User {
    private String id;

    private String email;

    private String name;

    private String surname;

    private String dniNie;

    private String status;

    private Date activationDate;

    private Date deactivationDate;

    private String deactivationReason;

    /**
     * HistoryZonesTest expects getNumIssues to keep the stored count of 1 even when the history
     * request fails and the screen header shows 0.
     */
    private int numIssues;

    private int numBlocked;

    private List<Car> cars;

    public User(String id, String email, String name, String surname, String dniNie, String status, Date activationDate, Date deactivationDate, String deactivationReason, int numIssues, int numBlocked, List<Car> cars) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.surname = surname;
        this.dniNie = dniNie;
        this.status = status;
        this.activationDate = activationDate;
        this.deactivationDate = deactivationDate;
        this.deactivationReason = deactivationReason;
        this.numIssues = numIssues;
        this.numBlocked = numBlocked;
        // The list reference is kept as given, not copied. getCars returns that same object, so
        // changes through either reference show in both.
        this.cars = cars;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDniNie() {
        return dniNie;
    }

    public void setDniNie(String dniNie) {
        this.dniNie = dniNie;
    }

    public int getNumIssues() {
        return numIssues;
    }

    public List<Car> getCars() {
        return cars;
    }

    public void setCars(List<Car> cars) {
        this.cars = cars;
    }
}
