/*
 * Creates and removes server-side price alerts for a WatchedProduct over HTTPS. upsert first
 * deletes an existing alert when the radar has an id, then inserts whether or not the delete
 * worked. insert and delete each build a tokenised URL, post JSON through a SendNotification task
 * and then block on task.get(), so the caller waits for the network round trip and the listener
 * runs on the calling thread. A call counts as successful only with a 2xx code and a JSON body
 * whose "status" equals "success"; other outcomes reach listener.error as NO_DATA_RECEIVED or
 * PARSE_ERROR.
 */
package de.evlavik.android.utilities;

import android.os.AsyncTask;
import android.util.Log;

import de.evlavik.android.interfaces.NotificationCompletion;
import de.evlavik.android.models.WatchedProduct;
import de.evlavik.android.utilities.enums.ERROR_CODES;

import io.fabric.sdk.android.services.network.HttpMethod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRestClient {

    /**
     * One-shot background task that performs a single HTTP request. It returns null for a null URL
     * and a ResponseModel with code -1 when an IOException occurs.
     */
    private static class SendNotification extends AsyncTask<Void, Void, ResponseModel> {

        private String json;
        private final String url;
        private final HttpMethod httpMethod;

        SendNotification(String json, String url, HttpMethod httpMethod) {
            this.json = json;
            this.url = url;
            this.httpMethod = httpMethod;
        }

        @Override
        protected ResponseModel doInBackground(Void... voids) {
            // A null result is treated by callers as a failed call.
            if (url == null) return null;

            try {
                return sendNotificationData(httpMethod);
            } catch (final IOException e) {
                Log.e(getClass().getName(), "Exception sending send notification data to server", e);
                // Code -1 falls outside 200 to 299, so callers report NO_DATA_RECEIVED.
                return new ResponseModel(null, -1);
            }
        }

        /**
         * Send notification data to server
         *
         * @throws IOException Networking error
         */
        private ResponseModel sendNotificationData(final HttpMethod httpMethod) throws IOException {
            // The cast requires an https URL.
            final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Content-Type","application/json");
            connection.setRequestProperty("Accept","application/json");
            connection.setDoOutput(true);
            connection.setRequestMethod(httpMethod.name());
            // Both timeouts are 95000 ms, i.e. 95 seconds each for connecting and for reading.
            connection.setReadTimeout(95000);
            connection.setConnectTimeout(95000);
            connection.setRequestProperty("User-Agent", "2131558442-Android-3.6.7.110");

            // Calling getOutputStream already opens the connection, so connect() below only does
            // work when there is no body.
            if (json != null) {
                connection.setRequestProperty("Content-Length", "" + json.getBytes().length);
                final OutputStream os = connection.getOutputStream();
                os.write(json.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            connection.connect();

            final String responseMessage = connection.getResponseMessage();
            final int responseCode = connection.getResponseCode();
            Log.d(getClass().getName(), "Received response message: " + responseMessage);
            Log.d(getClass().getName(), "Received response code: " + responseCode);

            // For error statuses such as 404 or 500, getInputStream throws IOException, which
            // doInBackground turns into code -1.
            final BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            final StringBuilder content = new StringBuilder();

            String inputLine;
            // readLine drops line breaks, so a multi-line body is joined into one string; JSON
            // parsing is unaffected.
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            String dataStr = content.toString();
            Log.d(getClass().getName(), "Received response data: " + dataStr);
            return new ResponseModel(dataStr, responseCode);
        }
    }

    /**
     * Raw response body and HTTP status, passed from the task to insert and delete.
     */
    private static class ResponseModel {

        final String responseData;
        final int responseCode;

        ResponseModel(String responseData, int responseCode) {
            this.responseData = responseData;
            this.responseCode = responseCode;
        }

        @Override
        public String toString() {
            return "ResponseModel{" +
                    "responseData='" + responseData + '\'' +
                    ", responseCode=" + responseCode +
                    '}';
        }
    }

    public static void upsert(final WatchedProduct watchedProduct, final NotificationCompletion listener) {
        // The radar must be non-null here. A stored priceAlertId means an alert already exists and
        // is removed first.
        if (watchedProduct.getRadar().getPriceAlertId() != null) {
            delete(watchedProduct, new NotificationCompletion() {
                @Override
                public void complete(String priceAlertId) {
                    Log.i(NotificationRestClient.class.getSimpleName(), "UPSERT - Deleting old notification was successful - Trying to send new one.");
                    insert(watchedProduct, listener);
                }

                @Override
                public void error(ERROR_CODES errorCode) {
                    Log.w(NotificationRestClient.class.getSimpleName(), "UPSERT - Deleting old notification was not successful - Trying to send new one.");
                    // The insert runs even after a failed delete, so a new alert is still
                    // attempted.
                    insert(watchedProduct, listener);
                }
            });
        } else {
            insert(watchedProduct, listener);
        }
    }

    /**
     * With no product or radar, the listener gets complete("-1") rather than an error.
     */
    public static void delete(final WatchedProduct watchedProduct, final NotificationCompletion listener) {
        if (watchedProduct == null || watchedProduct.getRadar() == null) {
            Log.w(NotificationRestClient.class.getSimpleName(), "DELETE - no WatchedProduct provided or no radar found: " + watchedProduct);
            listener.complete("-1");
            return;
        }
        // The delete URL uses the original product's title id after "/delete/", with the token
        // added by URLMap.
        final String url = DataFetchUtility.URLMap.addTokenToURL(DataFetchUtility.URLMap.getProductAlarmUrl() + "/delete/" + watchedProduct.getProduct().getPtitleId());
        final HttpMethod httpMethod = HttpMethod.POST;
        final String json = watchedProduct.getRadar().getPriceAlertIdAsJson();

        // execute() starts the task and get() then blocks the calling thread until it finishes,
        // for up to the connection timeouts.
        final AsyncTask<Void, Void, ResponseModel> task = new SendNotification(json, url, httpMethod).execute();
        try {
            final ResponseModel response = task.get();
            // Only 200 through 299 pass: 204 succeeds, while 302 or -1 fail.
            if (response == null || response.responseCode < 200 || response.responseCode > 299) {
                Log.e("NotifcationRestClient", "DELETE - No response model or wrong responseCode: " + response);
                listener.error(ERROR_CODES.NO_DATA_RECEIVED);
                return;
            }
            // An empty or non-JSON body, or a missing "status" key, throws JSONException and is
            // reported as PARSE_ERROR. A non-string status never equals "success".
            final JSONObject jsonObject = new JSONObject(response.responseData);
            if (!jsonObject.get("status").equals("success")) {
                Log.e(NotificationRestClient.class.getSimpleName(), "DELETE - Status is not 'success' - received status: " + jsonObject.get("status"));
                listener.error(ERROR_CODES.NO_DATA_RECEIVED);
                return;
            }
            // On success, the listener receives the id of the alert that was just removed.
            listener.complete(watchedProduct.getRadar().getPriceAlertId());
        } catch (ExecutionException | InterruptedException e) {
            Log.e(NotificationRestClient.class.getSimpleName(), "DELETE - Error executing network call", e);
            listener.error(ERROR_CODES.NO_DATA_RECEIVED);
        } catch (JSONException e) {
            Log.e(NotificationRestClient.class.getSimpleName(), "DELETE - Error parsing result", e);
            listener.error(ERROR_CODES.PARSE_ERROR);
        }
    }

    private static void insert(final WatchedProduct watchedProduct, final NotificationCompletion listener) {
        // The URL uses the original product's id, while the body from toJson carries the current
        // product's id and the radar's price and token.
        final String url = DataFetchUtility.URLMap.addTokenToURL(DataFetchUtility.URLMap.getProductAlarmUrl() + "/set/" + watchedProduct.getProduct().getPtitleId());
        final HttpMethod httpMethod = HttpMethod.POST;
        final String json = watchedProduct.toJson();

        final AsyncTask<Void, Void, ResponseModel> task = new SendNotification(json, url, httpMethod).execute();
        try {
            final ResponseModel response = task.get();
            if (response == null || response.responseCode < 200 || response.responseCode > 299) {
                Log.e(NotificationRestClient.class.getSimpleName(), "INSERT - No response model or wrong responseCode: " + response);
                listener.error(ERROR_CODES.NO_DATA_RECEIVED);
                return;
            }
            final JSONObject jsonObject = new JSONObject(response.responseData);
            if (!jsonObject.get("status").equals("success")) {
                Log.e(NotificationRestClient.class.getSimpleName(), "INSERT - Status is not 'success' - received status: " + jsonObject.get("status"));
                listener.error(ERROR_CODES.NO_DATA_RECEIVED);
                return;
            }
            // The server's "identKey" is passed back as the new alert id. If it is missing, a
            // JSONException leads to PARSE_ERROR.
            listener.complete(jsonObject.getString("identKey"));
        } catch (ExecutionException | InterruptedException e) {
            Log.e(NotificationRestClient.class.getSimpleName(), "INSERT - Error executing network call", e);
            listener.error(ERROR_CODES.NO_DATA_RECEIVED);
        } catch (JSONException e) {
            Log.e(NotificationRestClient.class.getSimpleName(), "INSERT - Error parsing result", e);
            listener.error(ERROR_CODES.PARSE_ERROR);
        }
    }
}
