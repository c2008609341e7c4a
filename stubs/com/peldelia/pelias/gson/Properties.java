/*
 * Stand-in for com.peldelia.pelias.gson.Properties (the properties of a place in an answer of the
 * Pelias geocoding server).
 */
package com.peldelia.pelias.gson;

import java.io.Serializable;

public class Properties implements Serializable
{
    public String name;
    public String label;
}
