/*
 * Stand-in for com.peldelia.pelias.gson.Properties (the properties of a place in an answer of the
 * Pelias geocoding server).
 */
package com.peldelia.pelias.gson;

public class Properties
{
    public String name;
    public String label;
}
