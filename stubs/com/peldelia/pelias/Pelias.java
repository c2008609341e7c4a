/*
 * Stand-in for com.peldelia.pelias.Pelias (client of the Pelias geocoding server of the vector-map
 * SDK). There is no server: it answers from what it is given, so a reverse lookup answers one place
 * at the point asked, named by its coordinates.
 */
package com.peldelia.pelias;

import com.peldelia.pelias.gson.Feature;
import com.peldelia.pelias.gson.Result;

import java.util.ArrayList;
import java.util.List;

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
                features.add(new Feature(lat + ", " + lon));

            return new Result(features);
        });
        call.enqueue(callback);

        return call;
    }
}
