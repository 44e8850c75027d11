/*
 * Registers the device with the backend. It collects the wlan0 MAC address, a readable
 * manufacturer and model name, and the stored FCM token, then posts them as JSON to
 * Constants.URL_SET_DEVICES through VolleyService. The constructor builds the result callback
 * before anything can be sent. Success responses are ignored, and errors that reach the callback
 * are shown as a short toast.
 */
package cat.amb.parcandride.services;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import cat.amb.parcandride.interfaces.IResult;
import cat.amb.parcandride.model.MyError;
import cat.amb.parcandride.utils.Constants;
import cat.amb.parcandride.utils.Utils;

import com.android.volley.VolleyError;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetDevicesService {

    private Context mContext;
    private IResult mResultCallback = null;
    private VolleyService mVolleyService;
    private static final String TAG = "WizardActivity";

    public SetDevicesService(Context mContext) {
        this.mContext = mContext;
        initVolleyCallback();
    }

    public void setDevices(){

        final String macAddr = getMacAddr();
        String deviceName = getDeviceName();
        String token =  Utils.getTokenFCM(mContext);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mac", macAddr);
            jsonObject.put("osType", "ANDROID");
            jsonObject.put("model", deviceName);
            jsonObject.put("communicationId", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new VolleyService is made on each call, bound to the callback built in the
        // constructor.
        mVolleyService = new VolleyService(mResultCallback, mContext);
        String url  = Constants.URL_SET_DEVICES;
        // Errors pass through VolleyService.treatLogicError first, which handles token and account
        // codes itself. Only the remaining errors reach this class's notifyError, which ignores
        // the request type.
        mVolleyService.postDataVolley("GETCALL removePlate", url, jsonObject);

    }

    //Get the MAC address of the wlan0 interface
    public static String getMacAddr() {
        // Returns "" when wlan0 reports no hardware address. Returns the fixed fallback below when
        // no interface is named wlan0 or when enumeration throws.
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Bytes are not zero-padded. For example, bytes 0x0A and 0x1B give "a:1b:"
                    // here, and the result is "a:1b" once the trailing colon is removed.
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
                }
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        }
        catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. Manufacturer "acme" with model "acme x1" gives "Acme
        // X1", while manufacturer "acme" with model "Z2" gives "Acme Z2".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter at the start and the first letter after any whitespace, leaving
     * other characters unchanged. Digits do not use up the flag, so "3d phone" becomes "3D Phone".
     * Null or empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Called from the constructor. notifyError converts the Volley error with
     * Utils.parseNetworkError and shows its message, while the other three callbacks do nothing.
     */
    void initVolleyCallback() {
        mResultCallback = new IResult() {
            @Override
            public void notifySuccess(String requestType, JSONObject response) {
            }

            @Override
            public void notifyGetSuccess(String requestType, String response) {
            }
            @Override
            public void notifyError(String requestType, VolleyError error) {
                MyError myError = Utils.parseNetworkError(error);
                Toast.makeText(mContext, myError.getMessage(), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void notifyTokenRefreshed(String requestType, String token) {
            }
        };
    }
}
