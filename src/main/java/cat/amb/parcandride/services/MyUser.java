/*
 * Builds a User from a JSON object response using Gson, including its list of cars, and hands the
 * result to Utils.setUser with the stored context before returning it. The activation date,
 * deactivation date and deactivation reason may be JSON null. Every other field is read without a
 * null check, so it must be present with a value of the expected type or Gson throws out of
 * setUser.
 */
package cat.amb.parcandride.services;

import android.content.Context;

import cat.amb.parcandride.model.Car;
import cat.amb.parcandride.model.User;
import cat.amb.parcandride.utils.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyUser {

    private final Context mContext;

    public MyUser(Context context) {
        mContext = context;
    }

    /**
     * Despite the name it returns a new User built from the response. A response that is not a
     * JSON object makes getAsJsonObject throw.
     */
    public User setUser(String response){

        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(response).getAsJsonObject();

        //Dates
        Date activationDate = null;
        Date deactivationDate = null;
        String deactivationReason = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // A date that fails to parse stays null; it does not keep the other fields from being read.
        try {
            // A JSON null gives a null date without calling the parser. Parsing uses the default
            // time zone, since the pattern carries none.
            activationDate = obj.get("activationDate").isJsonNull() ? null : format.parse(obj.get("activationDate").getAsString()) ;
        } catch (ParseException e){
            e.printStackTrace();
        }
        try {
            deactivationDate = obj.get("deactivationDate").isJsonNull() ? null : format.parse(obj.get("deactivationDate").getAsString());
        } catch (ParseException e){
            e.printStackTrace();
        }
        deactivationReason = obj.get("deactivationReason").isJsonNull() ? null : obj.get("deactivationReason").getAsString();

        //Cars
        List<Car> cars = new ArrayList<>();
        // "cars" must be an array, possibly empty. Each element needs id, plate, brand and color
        // readable as strings, and the cars keep the array's order.
        JsonArray carsArray = obj.get("cars").getAsJsonArray();
        for (JsonElement element: carsArray) {
            JsonObject jsonObject = element.getAsJsonObject();
            String id = jsonObject.get("id").getAsString();
            String plate = jsonObject.get("plate").getAsString();
            String brand = jsonObject.get("brand").getAsString();
            String color = jsonObject.get("color").getAsString();
            cars.add(new Car(id, plate, brand, color));
        }

        //User
        User user = new User(
                obj.get("id").getAsString(),
                obj.get("email").getAsString(),
                obj.get("name").getAsString(),
                obj.get("surname").getAsString(),
                obj.get("dniNie").getAsString(),
                obj.get("status").getAsString(),
                activationDate,
                deactivationDate,
                deactivationReason,
                obj.get("numIssues").getAsInt(),
                obj.get("numBlocked").getAsInt(),
                cars
        );

        //Registrem l'usuari:
        new Utils().setUser(mContext, user);
        return user;

    }
}
