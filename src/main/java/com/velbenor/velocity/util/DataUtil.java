/*
 * Fetches bike-share data as JSON over HTTPS and parses it with Gson. Each of the three static
 * methods follows the same steps: format a URL template from string resources, append the API key
 * resource, send a GET asking for JSON, and deserialize the body into beans. Any exception,
 * whether from the network, a bad URL or bad JSON, is logged and turned into a null return. The
 * connection is always disconnected in finally. Callers run these blocking calls off the main
 * thread and must handle null.
 */
package com.velbenor.velocity.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbenor.velocity.R;
import com.velbenor.velocity.beans.City;
import com.velbenor.velocity.beans.Station;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class DataUtil {

    /**
     * Retrieve all stations for current city
     * @return null if something wrong happen
     */
    public static List<Station> retrieveStationsList(Context context, String city) {

        HttpsURLConnection connection = null;
        try {

            // The city name is substituted into the stations-list URL template as its only format
            // argument.
            String baseUrl = context.getResources().getString(R.string.jcdeaux_url_stations_list, city);
            // The API key resource is concatenated after the formatted URL, so the template must
            // end where the key belongs. The logged baseUrl leaves the key out.
            URL url = new URL(
                    baseUrl +
                            context.getResources().getString(R.string.jcdeaux_api_key));

            Log.i("VELOCITY", "Retrieving available station @ " + baseUrl);

            // The cast holds only for https URLs; any other scheme makes it fail, and the catch
            // then returns null.
            connection = (HttpsURLConnection) url.openConnection();

            // Request JSON content
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            // Acquire for content of the station list
            InputStream jsonContent = connection.getInputStream();

            Log.i("VELOCITY", "Fetching available stations");
            // The anonymous TypeToken subclass keeps the List<Station> element type, which erasure
            // would otherwise lose, so Gson builds Station objects instead of maps.
            Type stationCollectionType = new TypeToken<List<Station>>(){}.getType();
            List<Station> jsonStationsList = new Gson().fromJson(
                    new InputStreamReader(jsonContent), stationCollectionType);

            // The list keeps the order the server sent.
            return jsonStationsList;
        }
        catch (Exception e) {
            Log.e("VELOCITY", e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                // Runs after the return value is computed as well as after an exception, so each
                // call releases its connection.
                connection.disconnect();
            }
        }

    }

    public static List<City> retrieveCitiesList(Context context) {

        HttpsURLConnection connection = null;
        try {

            String baseUrl = context.getResources().getString(R.string.jcdeaux_url_cities_list);
            URL url = new URL(
                    baseUrl +
                            context.getResources().getString(R.string.jcdeaux_api_key));

            Log.i("VELOCITY", "Retrieving available cities @ " + baseUrl);

            connection = (HttpsURLConnection) url.openConnection();

            // Request JSON content
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            // Acquire for content of the city list
            InputStream jsonContent = connection.getInputStream();

            Log.i("VELOCITY", "Fetching available cities");
            // Same capture trick for List<City>.
            Type cityCollectionType = new TypeToken<List<City>>() {}.getType();
            List<City> jsonCitiesList = new Gson().fromJson(
                    new InputStreamReader(jsonContent), cityCollectionType);

            // Sorts by City's natural ordering, so City must be Comparable. A null result from
            // parsing throws here, and the catch turns that into a null return.
            Collections.sort(jsonCitiesList);

            return jsonCitiesList;
        }
        catch (Exception e) {
            Log.e("VELOCITY", e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }


    /**
     * Request for single station info
     * @return null if something wrong happen
     */
    public static Station retrieveStationInfo(Context context, Integer stationNumber, String city) {

        HttpsURLConnection connection = null;
        try {

            // The template takes two arguments in this order: the station number first, then the
            // city.
            String baseUrl = context.getString(R.string.jcdeaux_url_station_info, stationNumber, city);
            URL url = new URL(baseUrl +
                    context.getResources().getString(R.string.jcdeaux_api_key));

            Log.i("VELOCITY", "Retrieving station @ " + baseUrl);

            connection = (HttpsURLConnection) url.openConnection();

            // Request JSON content
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            // Acquire for content of the station info
            InputStream jsonContent = connection.getInputStream();

            Log.i("VELOCITY", "Fetching station info");
            // A plain Station type needs no anonymous subclass, but this form gives the same
            // result.
            Type stationType = new TypeToken<Station>() {}.getType();
            Station jsonStation = new Gson().fromJson(
                    new InputStreamReader(jsonContent), stationType);

            return jsonStation;
        }
        catch (Exception e) {
            Log.e("VELOCITY", e.getMessage());
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
