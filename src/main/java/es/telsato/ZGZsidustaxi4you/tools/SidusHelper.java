/*
 * Sends the taxi app's requests to a dispatch server as JSON POSTs over HTTPS through one shared
 * Volley queue, and uses Gson to turn the replies into entity objects handed to caller-supplied
 * listener interfaces. Each public method builds a JSON body from its arguments plus shared state
 * read from Manager (central, user, addresses, GPS position), queues the request, and reports the
 * outcome on its listener; the SMS and rating calls only print it. The configuration call goes to
 * a fixed host, but every other call builds its URL from serverUrl, which starts empty, so
 * setServerUrl has to run before them. No request is retried, and Volley delivers the callbacks on
 * the main thread.
 */
package es.telsato.ZGZsidustaxi4you.tools;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.maps.model.LatLng;

import es.telsato.ZGZsidustaxi4you.Manager;
import es.telsato.ZGZsidustaxi4you.R;
import es.telsato.ZGZsidustaxi4you.entities.Restriction;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppConfigurationEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppResponseEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppServicesEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppStreet;
import es.telsato.ZGZsidustaxi4you.entities.SidusAppTaxiEntity;
import es.telsato.ZGZsidustaxi4you.entities.SidusRoutePriceEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidusHelper {

    /**
     * Host used only by GetAppConfiguration; every other endpoint is reached through serverUrl
     * instead.
     */
    private static final String sidusURL = "taxi-api.example";

    private static final String protocol = "https";
    /**
     * Port shared by both the fixed configuration host and whatever host serverUrl holds.
     */
    private static int port = 11527;
    private static String serverUrl = "";

    /**
     * Each method appends its endpoint name to this prefix, for example path + "AppBookTaxi" gives
     * "api/clientNet/AppBookTaxi".
     */
    private static final String path = "api/clientNet/";
    /**
     * These credentials go in the body of every request, under "login"/"password" for the
     * configuration call and "_login"/"_password" for the rest.
     */
    private static final String login = "<LOGIN>";
    private static final String password = "<PASSWORD>";

    /**
     * Created lazily by getRequestQueue and then reused for the life of the process.
     */
    private static RequestQueue queue;

    // One queue, and so one set of dispatcher threads, carries every request of the app.
    private static synchronized RequestQueue getRequestQueue(Context context) {
        // Building the queue from the application context keeps it from holding on to an Activity.
        // The synchronized method stops two threads that arrive together from each creating a
        // queue.
        if (queue == null)
            queue = Volley.newRequestQueue(context.getApplicationContext());
        return queue;
    }

    /**
     * Fetches the app configuration from the fixed host and passes the parsed entity, or null on
     * any network or HTTP error, to the listener.
     */
    public static void GetAppConfiguration(final Context context, final SyncAppConfigurationListener listener) {

        // Unlike every other method, this one uses sidusURL rather than serverUrl, so it works
        // before setServerUrl has been called.
        String url = protocol + "://" + sidusURL + ":" + port + "/" + path + "GetAppConfiguration";
        RequestQueue requestQueue = getRequestQueue(context);

        JSONObject params = null;

        try {

            params = new JSONObject();
            // The configuration endpoint takes unprefixed key names, while the others expect
            // "_login" and "_password".
            params.put("login", login);
            params.put("password", password);

        } catch (Exception e) {

            // Any exception while filling the body is only printed; the request is still sent with
            // whichever fields were put before the failure.
            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                // The Volley JSONObject is turned back into text and reparsed so Gson can map it
                // onto the entity class by field name.
                JsonElement jsonElement = JsonParser.parseString(response.toString());
                Gson gson = new Gson();
                SidusAppConfigurationEntity entity = gson.fromJson(jsonElement, SidusAppConfigurationEntity.class);
                listener.refreshAppConfiguration(entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // A null entity is the listener's only signal that the request failed.
                listener.refreshAppConfiguration(null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                // Every request declares a UTF-8 JSON content type; the same override is repeated
                // in each method below.
                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        // An initial timeout of 0 is handed to the connection, where HttpURLConnection treats zero
        // as no timeout at all. A retry limit of -1 lets DefaultRetryPolicy allow no retries, so
        // the first failure goes straight to the error listener. Each method below sets the same
        // policy.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding the request starts it asynchronously; the method returns at once and the result
        // only reaches the caller through the listener.
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Stores the host used to build the URLs of all requests except GetAppConfiguration; only
     * requests built after the call see the new value.
     */
    public static void setServerUrl(String serverUrl) {
        SidusHelper.serverUrl = serverUrl;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Convenience overload that requests the price with no supplements, passing 0 as
     * suplementsToBeApplied.
     */
    public static void GetRoutePrice(final Context context, LatLng depLocation, LatLng dstLocation, Date dateTime, final SyncRoutePriceListener listener) {

        GetRoutePrice(context, depLocation, dstLocation, dateTime, 0, listener);

    }

    /**
     * Asks the server for route information and price between two points, optionally at a given
     * time, and passes the parsed SidusRoutePriceEntity or null to the listener.
     */
    public static void GetRoutePrice(final Context context, LatLng depLocation, LatLng dstLocation, Date dateTime, int suplementsToBeApplied, final SyncRoutePriceListener listener) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppRouteInfoAndPrice";
        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            // Manager's central must be set before any of these calls, because its name is read
            // for the body of every request except the configuration one.
            params.put("_central", Manager.getManager().central.name);
            params.put("_startLatitude", depLocation.lat);
            params.put("_startLongitude", depLocation.lng);
            params.put("_endLatitude", dstLocation.lat);
            params.put("_endLongitude", dstLocation.lng);
            // The supplement count is sent unchanged; the one-argument-shorter overload sends 0.
            params.put("_supplements", suplementsToBeApplied);

            String date = null;

            // With no dateTime the local date stays null, which leads to the key being left out
            // below.
            if (dateTime != null) {

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The time is formatted as wall-clock time in Madrid whatever the device's own
                // zone is, so 18:00 UTC in summer is sent as "2024-07-01T20:00:00" style text with
                // no zone suffix.
                sdf.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                date = sdf.format(dateTime);

            }

            // On Android, JSONObject.put with a null value removes the key, so a null dateTime
            // means the body carries no "_dateTime" field at all.
            params.put("_dateTime", date);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = new JsonParser().parse(response.toString());
                Gson gson = new Gson();
                SidusRoutePriceEntity entity = gson.fromJson(jsonElement, SidusRoutePriceEntity.class);
                listener.refreshRoutePrice(entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Any Volley error, including a timeout or an HTTP error status, reaches the
                // listener as null.
                listener.refreshRoutePrice(null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Fetches the services linked to a phone number and hands the listener the entity only when
     * the server's message is "Success", otherwise null.
     */
    public static void GetAppServices(final Context context, String fromPhone, final SyncAppServicesListener listener) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "GetAppServices";
        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            // This key has no underscore prefix, unlike the credential and central keys next to
            // it.
            params.put("fromPhone", fromPhone);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = new JsonParser().parse(response.toString());
                Gson gson = new Gson();
                SidusAppServicesEntity entity = gson.fromJson(jsonElement, SidusAppServicesEntity.class);

                // The comparison ignores case, so "success" and "SUCCESS" also count; any other
                // message, such as an error text, turns into null for the listener.
                if (entity.message.equalsIgnoreCase("Success")) {

                    listener.refreshAppServices(entity);

                } else {

                    listener.refreshAppServices(null);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                listener.refreshAppServices(null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Requests an immediate taxi from the user's origin address to the optional destination and
     * reports the parsed SidusAppTaxiEntity to the listener with type "immediate", or type "error"
     * and null on failure.
     */
    public static void AskForTaxi(final Context context, String comments, float amount, float supplement, float distance, ArrayList<Restriction> constraints, int idEntidad, final SyncAppAskForTaxiListener listener) {

        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppAskForTaxi";
        RequestQueue requestQueue = getRequestQueue(context);

        // Only checked restrictions add their restrictionValue, so with values 1, 2 and 4 where
        // the first and last are checked the server gets 5; an empty list gives 0.
        int constraintsValue = constraints.stream().mapToInt(restriction -> restriction.checked ? restriction.restrictionValue : 0).sum();

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            // The user and origenAddress in Manager must be set; origin fields are read without a
            // null check, unlike the destination ones.
            params.put("phone", Manager.getManager().user.phone);
            params.put("name", Manager.getManager().user.name);
            params.put("comments", comments);
            params.put("constraints", constraintsValue);
            params.put("orgCity", Manager.getManager().origenAddress.city);
            params.put("orgStreet", Manager.getManager().origenAddress.shortAddress);
            params.put("orgStreetNumber", Manager.getManager().origenAddress.number);
            params.put("orgLatitude", Manager.getManager().origenAddress.latitude);
            params.put("orgLongitude", Manager.getManager().origenAddress.longitude);
            // When there is no destination, each dst field, latitude and longitude included, is
            // sent as an empty string rather than left out.
            params.put("dstCity", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.city : "");
            params.put("dstStreet", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.shortAddress : "");
            params.put("dstStreetNumber", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.number : "");
            params.put("dstLatitude", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.latitude : "");
            params.put("dstLongitude", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.longitude : "");
            // String.format uses the device locale, which may print "7,50" for 7.5f; replacing the
            // comma gives "7.50", which parseFloat accepts, so the amount is sent rounded to two
            // decimals.
            params.put("ammount", Float.parseFloat(String.format("%.2f", amount).replace(",", ".")));
            params.put("supplement", Float.parseFloat(String.format("%.2f", supplement).replace(",", ".")));
            // Distance keeps three decimals, so 3.14159f is sent as 3.142 by the same comma-to-dot
            // round trip.
            params.put("distance", Float.parseFloat(String.format("%.3f", distance).replace(",", ".")));
            params.put("numPassengers", 1);
            // AskForTaxi sends 12 here while BookForTaxi sends 13, alongside its booking-time
            // fields and different endpoint.
            params.put("serviceType", 12);
            params.put("paymentType", 0);
            params.put("closedPriceMode", idEntidad);
            params.put("paymentId", 0);

            // The email key is put only when the user has chosen to share it; otherwise the body
            // carries no email field.
            if (Manager.getManager().user.shareEmail) {

                params.put("email", Manager.getManager().user.email);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = JsonParser.parseString(response.toString());
                Gson gson = new Gson();
                SidusAppTaxiEntity entity = gson.fromJson(jsonElement, SidusAppTaxiEntity.class);
                // The "immediate" type lets a listener shared with BookForTaxi and
                // AppAskForTaxiPosition tell which call produced the result.
                listener.getTaxi("immediate", entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                listener.getTaxi("error", null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Books a taxi for the date and time in the Calendar, with the same trip, price and user
     * fields as AskForTaxi, and reports type "book" or "error" to the listener.
     */
    public static void BookForTaxi(final Context context, String comments, float amount, float supplement, float distance, ArrayList<Restriction> constraints, Calendar date, int idEntidad, final SyncAppAskForTaxiListener listener) {

        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppBookTaxi";
        RequestQueue requestQueue = getRequestQueue(context);

        int constraintsValue = constraints.stream().mapToInt(restriction -> restriction.checked ? restriction.restrictionValue : 0).sum();

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("phone", Manager.getManager().user.phone);
            params.put("name", Manager.getManager().user.name);
            params.put("comments", comments);
            params.put("constraints", constraintsValue);
            params.put("numResources", 1);
            // The advance value is taken from the current central, not from the caller.
            params.put("advance", Manager.getManager().central.advance);
            params.put("day", date.get(Calendar.DAY_OF_MONTH));
            // Calendar months are zero-based, so a March date has MONTH 2 and is sent as 3; the
            // hour is sent on the 24-hour clock.
            params.put("month", date.get(Calendar.MONTH) + 1);
            params.put("year", date.get(Calendar.YEAR));
            params.put("hour", date.get(Calendar.HOUR_OF_DAY));
            params.put("minute", date.get(Calendar.MINUTE));
            params.put("orgCity", Manager.getManager().origenAddress.city);
            params.put("orgStreet", Manager.getManager().origenAddress.shortAddress);
            params.put("orgStreetNumber", Manager.getManager().origenAddress.number);
            params.put("orgLatitude", Manager.getManager().origenAddress.latitude);
            params.put("orgLongitude", Manager.getManager().origenAddress.longitude);
            params.put("dstCity", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.city : "");
            params.put("dstStreet", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.shortAddress : "");
            params.put("dstStreetNumber", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.number : "");
            params.put("dstLatitude", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.latitude : "");
            params.put("dstLongitude", Manager.getManager().destinationAddress != null ? Manager.getManager().destinationAddress.longitude : "");
            params.put("ammount", Float.parseFloat(String.format("%.2f", amount).replace(",", ".")));
            params.put("supplement", Float.parseFloat(String.format("%.2f", supplement).replace(",", ".")));
            params.put("distance", Float.parseFloat(String.format("%.3f", distance).replace(",", ".")));
            params.put("numPassengers", 1);
            params.put("serviceType", 13);
            params.put("paymentType", 0);
            params.put("closedPriceMode", idEntidad);
            params.put("paymentId", 0);

            if (Manager.getManager().user.shareEmail) {

                params.put("email", Manager.getManager().user.email);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = JsonParser.parseString(response.toString());
                Gson gson = new Gson();
                SidusAppTaxiEntity entity = gson.fromJson(jsonElement, SidusAppTaxiEntity.class);
                // Bookings are reported with type "book"; failures share the "error" type with
                // AskForTaxi.
                listener.getTaxi("book", entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                listener.getTaxi("error", null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Cancels a booked service by its programmed expedient id and passes the server's errorMessage
     * text to the listener, or the literal "error" when the request itself fails.
     */
    public static void CancelBookForTaxi(final Context context, int programmedExpedient, int idUser, final SyncAppCancelBookListener listener) {

        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppCancelBookTaxi";
        RequestQueue requestQueue = getRequestQueue(context);

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("programmedExpedientId", programmedExpedient);
            params.put("idUser", idUser);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = JsonParser.parseString(response.toString());
                Gson gson = new Gson();
                SidusAppResponseEntity entity = gson.fromJson(jsonElement, SidusAppResponseEntity.class);
                // Whatever errorMessage holds is passed on, null included if the reply lacks it,
                // so the listener has to interpret the text itself.
                listener.cancelBook(entity.errorMessage);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                listener.cancelBook("error");

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Asks the server to send a code by SMS to the given phone; there is no listener, and the
     * outcome is only printed to standard output.
     */
    public static void SendSMS(final Context context, String phone, int code, String header, String message) {

        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "SendCodeBySMS";
        RequestQueue requestQueue = getRequestQueue(context);

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("_code", code);
            params.put("_header", header);
            params.put("_message", message);
            params.put("_phoneNumber", phone);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                System.out.println("Mensaje enviado");

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println("Error");

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Asks for the position of the taxi serving the user's current immediate service and reports
     * the parsed entity with an empty type string, or an empty type and null on failure.
     */
    public static void AppAskForTaxiPosition(final Context context, double latitude, double longitude, final SyncAppAskForTaxiListener listener) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppAskForTaxiPositionEnh";

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            // The user must have at least one immediate service, since the first one supplies the
            // resource and expedient ids; with an empty list the get throws, the exception is
            // printed, and the request goes out without those fields.
            params.put("idResource", Manager.getManager().user.immediateServices.get(0).resourceserveit);
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("idExpedient", Manager.getManager().user.immediateServices.get(0).idExpedient);

        } catch (Exception e) {

            e.printStackTrace();

        }


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = new JsonParser().parse(response.toString());
                Gson gson = new Gson();
                SidusAppTaxiEntity entity = gson.fromJson(jsonElement, SidusAppTaxiEntity.class);
                // Success and failure both use an empty type, so only a null entity separates
                // them.
                listener.getTaxi("", entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                listener.getTaxi("", null);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Sends a rating and comment for the user's first immediate service; the reply or error is
     * only printed and no caller is notified.
     */
    public static void AppServiceRating(final Context context, float rating, String ratingComment) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppServiceRating";

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("idExpedient", Manager.getManager().user.immediateServices.get(0).idExpedient);
            params.put("rating", rating);
            params.put("ratingComment", ratingComment);
            params.put("idResource", Manager.getManager().user.immediateServices.get(0).resourceserveit);
            params.put("customerPhone", Manager.getManager().user.phone);
            // Unlike the taxi requests, which omit the email key, this sends an empty string when
            // the user does not share the email.
            params.put("customerEmail", Manager.getManager().user.shareEmail ? Manager.getManager().user.email : "");

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                System.out.println(response.toString());

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                System.out.println(error.toString());

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Cancels the search for the current service and reports true only when the server's
     * answerMessage is "Success", ignoring case; any other answer or any error gives false.
     */
    public static void AppServiceCancel(final Context context, final SyncAppServiceCancel sync) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppCancelSearching";

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("_phone", Manager.getManager().user.phone);

            // The expedient id is added only when there is an immediate service, so cancelling
            // with none still sends the phone and central.
            if (Manager.getManager().user.immediateServices.size() > 0) {

                params.put("_idExpedient", Manager.getManager().user.immediateServices.get(0).idExpedient);

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = new JsonParser().parse(response.toString());
                Gson gson = new Gson();
                SidusAppResponseEntity entity = gson.fromJson(jsonElement, SidusAppResponseEntity.class);
                // This endpoint's status is read from answerMessage, while CancelBookForTaxi reads
                // errorMessage from the same entity class.
                if (entity.answerMessage.equalsIgnoreCase("Success")) {

                    sync.cancelService(true);

                } else {

                    sync.cancelService(false);

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                sync.cancelService(false);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Asks the server to email the ticket of an expedient to the user's stored email and passes
     * string resource ids for a title and text to show the user.
     */
    public static void AppAskForTicket(final Context context, int idExpedient, final SyncAskForTicketListener listener) {

        RequestQueue requestQueue = getRequestQueue(context);
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "SendAppTicket";


        // The body is created outside the try here, so it is never null even if a put fails.
        JSONObject params = new JSONObject();

        try {

            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("_header", Manager.getManager().central.companyName);
            // The user's email is sent whether or not shareEmail is set.
            params.put("_emailAddress", Manager.getManager().user.email);
            params.put("_idExpedient", idExpedient);
            params.put("_phone", Manager.getManager().user.phone);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {

                    // The title is always the success one; an "Error" answer only switches the
                    // text to the TextErrorMax resource. A reply with no answerMessage throws
                    // JSONException, which is caught and printed, and the listener gets no call.
                    listener.getAskTicketResponse(R.string.HistoryModalSuccess_Title, (response.get("answerMessage").toString().equalsIgnoreCase("Error")) ? R.string.HistoryModalSuccess_TextErrorMax : R.string.HistoryModalSuccess_Text);

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only a network or HTTP failure uses the error title and text pair.
                listener.getAskTicketResponse(R.string.HistoryModalSuccess_TitleError, R.string.HistoryModalSuccess_TextError);

            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Looks up street candidates matching the typed characters near the GPS position and passes
     * them, as an array, to the listener together with the caller's requestId.
     */
    public static void GetStreetFromChars(final Context context, String chars, String requestId, final SyncGetStreetFromChars listener) {

        // The typed text and the central's province code become path segments; Uri.encode escapes
        // spaces and slashes in the text so they cannot break the path.
        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppGetStreetFromChars/" + Uri.encode(chars) + "/" + Manager.getManager().central.provinceCode;
        RequestQueue requestQueue = getRequestQueue(context);

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            // Manager's gpsLocation must be set, because its coordinates are sent to rank the
            // candidates near the user.
            params.put("latitude", Manager.getManager().gpsLocation.latitude);
            params.put("longitude", Manager.getManager().gpsLocation.longitude);

        } catch (Exception e) {

            e.printStackTrace();

        }

        // CustomJsonRequest is used because this endpoint posts a JSON object but its listener
        // receives a JSONArray.
        CustomJsonRequest jsonArrayRequest = new CustomJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {

                JsonElement jsonElement = JsonParser.parseString(response.toString());
                System.out.println(jsonElement);
                Gson gson = new Gson();
                SidusAppStreet[] entity = gson.fromJson(jsonElement, SidusAppStreet[].class);
                // requestId is never sent to the server; it is handed back unchanged with the
                // candidates.
                listener.getCandidates(requestId, entity);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Failures are only printed as JSON; the listener gets no call.
                Gson gson = new Gson();
                System.out.println(gson.toJson(error));

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    Gson gson = new Gson();
                    System.out.println(gson.toJson(e));

                    return null;

                }

            }
        };

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonArrayRequest);

    }

    /**
     * Reverse-geocodes a coordinate into a street and passes long and short address forms, the
     * coordinates, city and number to the listener along with the caller's tag.
     */
    public static void AppGetStreetFromGPS(final Context context, double latitude, double longitude, String tag, final SyncAppGetStreetFromGPS listener) {

        String url = protocol + "://" + serverUrl + ":" + port + "/" + path + "AppGetStreetFromGPS";
        RequestQueue requestQueue = getRequestQueue(context);

        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("_login", login);
            params.put("_password", password);
            params.put("_central", Manager.getManager().central.name);
            params.put("latitude", latitude);
            params.put("longitude", longitude);

        } catch (Exception e) {

            e.printStackTrace();

        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                JsonElement jsonElement = JsonParser.parseString(response.toString());
                Gson gson = new Gson();
                SidusAppStreet entity = gson.fromJson(jsonElement, SidusAppStreet.class);
                // With viaTypeLong "Calle", viaTypeShort "C", street "Mayor" and number "12", the
                // address is "Calle Mayor, 12" and the short form "C. Mayor". An empty number, or
                // one containing "-1", drops the ", number" part, giving "Calle Mayor". The
                // coordinates, city and number come from the reply, not from the arguments.
                listener.getStreet(tag, entity.viaTypeLong + " " + entity.street + (!entity.number.isEmpty() && !entity.number.contains("-1") ? ", " + entity.number : ""), entity.viaTypeShort + ". " + entity.street, entity.latitude, entity.longitude, entity.city, entity.number);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // As in GetStreetFromChars, errors are only printed and the listener is not
                // called.
                Gson gson = new Gson();
                System.out.println(gson.toJson(error));

            }
        }){
            @Override
            public Map<String, String> getHeaders() {

                try{

                    Map<String, String>  params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");

                    return params;
                }
                catch (Exception e){

                    Gson gson = new Gson();
                    System.out.println(gson.toJson(e));

                    return null;

                }

            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Receives the configuration entity, or null when the request fails.
     */
    public interface SyncAppConfigurationListener {

        void refreshAppConfiguration(SidusAppConfigurationEntity value);

    }

    /**
     * Receives the route price entity, or null on any network or HTTP error.
     */
    public interface SyncRoutePriceListener {

        void refreshRoutePrice(SidusRoutePriceEntity value);

    }

    /**
     * Receives the services entity only when its message is "Success", and null in every other
     * case.
     */
    public interface SyncAppServicesListener {

        void refreshAppServices(SidusAppServicesEntity value);

    }

    /**
     * Shared by AskForTaxi, BookForTaxi and AppAskForTaxiPosition; type is "immediate", "book" or
     * "error" for the first two and always empty for the position call, and value is null on
     * failure.
     */
    public interface SyncAppAskForTaxiListener {

        void getTaxi(String type, SidusAppTaxiEntity value);

    }

    /**
     * Receives the server's errorMessage text, or "error" when the request fails.
     */
    public interface SyncAppCancelBookListener {

        void cancelBook(String value);

    }

    /**
     * Receives true only for a "Success" answerMessage.
     */
    public interface SyncAppServiceCancel {

        void cancelService(boolean resultado);

    }

    /**
     * Receives two Android string resource ids, a title and a body text, to show the user.
     */
    public interface SyncAskForTicketListener {

        void getAskTicketResponse(int idTitle, int idText);

    }

    /**
     * Receives the requestId passed to GetStreetFromChars together with the parsed candidates; it
     * is called only on success.
     */
    public interface SyncGetStreetFromChars {

        void getCandidates(String requestId, SidusAppStreet[] streets);

    }

    public interface SyncAppGetStreetFromGPS {

        /**
         * Called only on success, with the tag passed to AppGetStreetFromGPS, the long and short
         * address forms built from the reply, and the reply's coordinates, city and number.
         */
        void getStreet(String tag, String address, String shortAddress, Double latitude, Double longitude, String city, String number);

    }

}
