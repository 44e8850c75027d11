/*
 * Turns a JSON array response into a list of ServicePR objects, one per array element, with the
 * four timestamp fields parsed using the pattern "yyyy-MM-dd HH:mm:ss". Malformed input never
 * throws out of the method. An unparsable array yields an empty list, and a faulty element still
 * yields an entry holding whatever was read before the failure.
 */
package cat.amb.parcandride.services;

import android.content.Context;

import cat.amb.parcandride.model.ServicePR;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyServicePR {

    private final Context mContext;

    public MyServicePR(Context context) {
        mContext = context;
    }

    /**
     * The list keeps the array's order and length. For example, a three-element array gives three
     * entries even if the second element lacks a key.
     */
    public List<ServicePR> getServicePRList(String response){
        List<ServicePR> servicePRList = new ArrayList<>();
        JSONArray jsonarray = null;
        try {
             jsonarray = new JSONArray(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached when the response is not a JSON array, so the caller gets an empty list rather
        // than null.
        if (jsonarray == null) {
            return servicePRList;
        }
        for (int i = 0; i < jsonarray.length(); i++) {
            ServicePR servicePR = new ServicePR();
            try {
                // getString throws JSONException for a missing key, and the catch below then skips
                // every setter after that point. The entry is still added, with the unset fields
                // left at whatever a new ServicePR holds.
                JSONObject jsonobject = jsonarray.getJSONObject(i);

                Date queryDate = null;
                Date startDate = null;
                Date endDate = null;
                Date expirationDate = null;
                // A new formatter is made per element. The pattern has no zone, so parsing uses
                // the device's default time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String queryDateString = jsonobject.getString("queryDate");
                String startDateString = jsonobject.getString("startDate");
                String endDateString = jsonobject.getString("endDate");
                String expirationDateString = jsonobject.getString("expirationDate");

                // Dates after the first one that fails to parse stay null
                try {
                    queryDate = format.parse(queryDateString);
                    startDate = format.parse(startDateString);
                    endDate = format.parse(endDateString);
                    expirationDate = format.parse(expirationDateString);
                } catch (ParseException e){
                    e.printStackTrace();
                }

                servicePR.setQueryDate(queryDate);

                servicePR.setId(jsonobject.getString("id"));
                servicePR.setStartDate(startDate);
                servicePR.setEndDate(endDate);
                servicePR.setZoneName(jsonobject.getString("zoneName"));
                servicePR.setExpirationDate(expirationDate);
                servicePR.setStatus(jsonobject.getString("status"));
                servicePR.setTicketStatus(jsonobject.getString("ticketStatus"));
                servicePR.setPlate(jsonobject.getString("plate"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            servicePRList.add(servicePR);
        }

        return servicePRList;
    }

}
