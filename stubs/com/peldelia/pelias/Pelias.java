/*
 * Stand-in for com.peldelia.pelias.Pelias (client of the Pelias geocoding server of the vector-map
 * SDK). There is no server: it answers from what it is given, so a reverse lookup answers one place
 * at the point asked, named by its coordinates, and a search finds a place only when the text is
 * coordinates ("48.15, 17.11").
 */
package com.peldelia.pelias;

import com.peldelia.pelias.gson.Feature;
import com.peldelia.pelias.gson.Result;

import java.util.ArrayList;
import java.util.List;

import standin.AnsweredCall;
import retrofit2.Call;
import retrofit2.Callback;

public class Pelias
{
    public Pelias()
    {
    }

    /**
     * The layers are not looked at; a size below 1 answers no place.
     */
    public Call<Result> reverse(double lat, double lon, String layers, int size, Callback<Result> callback)
    {
        AnsweredCall<Result> call = new AnsweredCall<>(() -> {
            List<Feature> features = new ArrayList<>();

            if (size > 0)
                features.add(new Feature(lat + ", " + lon, lat, lon));

            return new Result(features);
        });
        call.enqueue(callback);

        return call;
    }

    /**
     * The focus point is not looked at; the place found is the point the text gives as
     * "latitude, longitude".
     */
    public Call<Result> search(String text, double lat, double lon, Callback<Result> callback)
    {
        AnsweredCall<Result> call = new AnsweredCall<>(() -> {
            List<Feature> features = new ArrayList<>();
            String[] parts = text.split(",");

            if (parts.length == 2)
            {
                try
                {
                    double placeLat = Double.parseDouble(parts[0].trim());
                    double placeLon = Double.parseDouble(parts[1].trim());

                    if (Math.abs(placeLat) <= 90 && Math.abs(placeLon) <= 180)
                        features.add(new Feature(text.trim(), placeLat, placeLon));
                }
                catch (NumberFormatException e)
                {
                    // Not coordinates: no place
                }
            }

            return new Result(features);
        });
        call.enqueue(callback);

        return call;
    }
}
