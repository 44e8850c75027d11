/*
 * Holds one snapshot of a user's parking service and ticket state as plain fields with getters and
 * setters, and it checks nothing. LoginService gets it from MyUserService by parsing a server
 * response, reads getServiceStatus to choose the next screen and stores it with
 * Utils.setUserService. After the no-argument constructor every object field is null and issue is
 * false.
 */
package cat.amb.parcandride.model;

import java.util.Date;

public class UserService {
    private Date queryDate;
    /**
     * LoginService compares this against NOT_STARTED, IN_PROGRESS and INCORRECT_EXPIRED. Any other
     * value only ends the login without opening a screen.
     */
    private String serviceStatus;

    private String serviceId;

    private String servicePlate;

    private Date serviceStartDate;

    private Date serviceExpirationDate;

    private String ticketStatus;

    private String ticketId;

    private String ticketType;

    private Date ticketExpirationDate;

    private String validatorStatus;

    private boolean issue;

    public UserService() {
    }

    /**
     * Assigns all twelve values in parameter order. The Date arguments are stored as the given
     * references, so later changes to those Date objects show through the getters.
     */
    public UserService(Date queryDate, String serviceStatus, String serviceId, String servicePlate, Date serviceStartDate, Date serviceExpirationDate, String ticketStatus, String ticketId, String ticketType, Date ticketExpirationDate, String validatorStatus, boolean issue) {
        this.queryDate = queryDate;
        this.serviceStatus = serviceStatus;
        this.serviceId = serviceId;
        this.servicePlate = servicePlate;
        this.serviceStartDate = serviceStartDate;
        this.serviceExpirationDate = serviceExpirationDate;
        this.ticketStatus = ticketStatus;
        this.ticketId = ticketId;
        this.ticketType = ticketType;
        this.ticketExpirationDate = ticketExpirationDate;
        this.validatorStatus = validatorStatus;
        this.issue = issue;
    }

    /**
     * Returns the stored Date object itself rather than a copy, as every Date getter here does.
     */
    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServicePlate() {
        return servicePlate;
    }

    public void setServicePlate(String servicePlate) {
        this.servicePlate = servicePlate;
    }

    public Date getServiceStartDate() {
        return serviceStartDate;
    }

    public void setServiceStartDate(Date serviceStartDate) {
        this.serviceStartDate = serviceStartDate;
    }

    public Date getServiceExpirationDate() {
        return serviceExpirationDate;
    }

    public void setServiceExpirationDate(Date serviceExpirationDate) {
        this.serviceExpirationDate = serviceExpirationDate;
    }

    public String getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(String ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public Date getTicketExpirationDate() {
        return ticketExpirationDate;
    }

    public void setTicketExpirationDate(Date ticketExpirationDate) {
        this.ticketExpirationDate = ticketExpirationDate;
    }

    public String getValidatorStatus() {
        return validatorStatus;
    }

    public void setValidatorStatus(String validatorStatus) {
        this.validatorStatus = validatorStatus;
    }

    /**
     * Read accessor for issue. It has no get or is prefix, so code that finds properties by
     * JavaBeans naming does not pair it with setIssue.
     */
    public boolean issue() {
        return issue;
    }

    public void setIssue(boolean issue) {
        this.issue = issue;
    }

    /**
     * Builds a debug string labelled UserServicesStatus. Every String field except validatorStatus
     * is wrapped in single quotes, dates print through Date.toString, and null fields print as
     * null.
     */
    @Override
    public String toString() {
        return "UserServicesStatus{" +
                "queryDate=" + queryDate +
                ", serviceStatus='" + serviceStatus + '\'' +
                ", serviceId='" + serviceId + '\'' +
                ", servicePlate='" + servicePlate + '\'' +
                ", serviceStartDate=" + serviceStartDate +
                ", serviceExpirationDate=" + serviceExpirationDate +
                ", ticketStatus='" + ticketStatus + '\'' +
                ", ticketId='" + ticketId + '\'' +
                ", ticketType='" + ticketType + '\'' +
                ", ticketExpirationDate=" + ticketExpirationDate +
                ", validatorStatus=" + validatorStatus +
                ", issue=" + issue +
                '}';
    }
}
