/*
 * Parses a JSON object describing the user's current service and ticket into a UserService, passes
 * it to Utils.setUserService with the stored context, and returns it. Dates, ids, plate, validator
 * status and the issue flag are optional and become null or false when JSON null. serviceStatus
 * and ticketStatus are read without a null check. Parsed values are kept in instance fields rather
 * than locals, so one instance carries them from one call to the next.
 */
package cat.amb.parcandride.services;

import android.content.Context;

import cat.amb.parcandride.model.UserService;
import cat.amb.parcandride.utils.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyUserService {

    private final Context mContext;

    /**
     * Shared by every call on this instance. The pattern has no zone, so the device's default time
     * zone applies.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Date queryDate = null;
    private Date serviceStartDate = null;
    private Date serviceExpirationDate = null;
    private Date ticketExpirationDate = null;

    private String ticketId = null;
    private String ticketType = null;
    private String serviceId = null;
    private String servicePlate = null;
    private String validatorStatus;
    private boolean issue;

    private UserService userService;
    private Utils utils;

    public MyUserService(Context context) {
        mContext = context;
    }

    public UserService setUserService(String response){

        JsonParser parser = new JsonParser();
        JsonObject obj = (JsonObject) parser.parse(response);

        // A ParseException on any date skips every assignment after it in this block, including
        // the strings and the flag. Those fields then keep their current values: null and false on
        // a fresh instance, otherwise what an earlier call on this instance stored. For example, a
        // bad serviceStartDate leaves ticketId as it was before the call.
        try {
            queryDate = obj.get("queryDate").isJsonNull() ? null : format.parse(obj.get("queryDate").getAsString());
            serviceStartDate = obj.get("serviceStartDate").isJsonNull() ? null : format.parse(obj.get("serviceStartDate").getAsString());
            serviceExpirationDate = obj.get("serviceExpirationDate").isJsonNull() ? null: format.parse(obj.get("serviceExpirationDate").getAsString());
            ticketExpirationDate = obj.get("ticketExpirationDate").isJsonNull() ? null : format.parse(obj.get("ticketExpirationDate").getAsString());

            ticketId = obj.get("ticketId").isJsonNull() ? null: obj.get("ticketId").getAsString();
            ticketType = obj.get("ticketType").isJsonNull() ? null : obj.get("ticketType").getAsString();
            serviceId = obj.get("serviceId").isJsonNull() ? null : obj.get("serviceId").getAsString();
            servicePlate = obj.get("servicePlate").isJsonNull() ? null: obj.get("servicePlate").getAsString();
            validatorStatus = obj.get("validatorStatus").isJsonNull() ? null: obj.get("validatorStatus").getAsString();
            // A JSON null issue counts as false.
            issue = obj.get("issue").isJsonNull() ? false : obj.get("issue").getAsBoolean();

        } catch (ParseException e){
            e.printStackTrace();
        }

        // serviceStatus and ticketStatus are read here with no null check, so a JSON null or a
        // missing key for either one throws out of this method.
        userService = new UserService(
                queryDate,
                obj.get("serviceStatus").getAsString(),
                serviceId,
                servicePlate,
                serviceStartDate,
                serviceExpirationDate,
                obj.get("ticketStatus").getAsString(),
                ticketId,
                ticketType,
                ticketExpirationDate,
                validatorStatus,
                issue
        );

        //Registrem la informació del servei de l'usuari:
        utils = new Utils();
        utils.setUserService(mContext, userService);

        return userService;
    }
}
