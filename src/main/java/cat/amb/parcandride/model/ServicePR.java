/*
 * Plain holder for one parking service. Each field is set and read through its own accessor with
 * no checks, so any field never set stays null.
 */
package cat.amb.parcandride.model;

import java.util.Date;

/**
 * One parking service of the history. Any field may be null when the response lacked it, and
 * endDate is null while the service is still running.
 */
public class ServicePR {
    /**
     * This is the time the record was read. HistoryZonesTest shows that a running service with no
     * endDate gets its duration counted up to this time, for example 45 minutes.
     */
    private Date queryDate;

    private String id;

    private Date startDate;

    private Date endDate;

    private String zoneName;

    private Date expirationDate;

    /**
     * The tests pair a status such as IN_PROGRESS or CORRECT with a ticketStatus such as
     * AUTHORIZED or UNAUTHORIZED. The history row's label and colour depend on both.
     */
    private String status;

    private String ticketStatus;

    private String plate;

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(String ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }
}
