/*
 * Stand-in for com.peldelia.android.search.SearchInitializer (vector-map SDK): sets up the search
 * client for the SDK's search server. There is no server to set up for; it is only provided
 * through the SDK's Dagger component.
 */
package com.peldelia.android.search;

public class SearchInitializer
{
    public SearchInitializer()
    {
    }
}
