/*
 * Stand-in for com.peldelia.tangram.FeaturePickListener (Tangram map renderer of the vector-map
 * SDK).
 */
package com.peldelia.tangram;

public interface FeaturePickListener
{
    void onFeaturePickComplete(FeaturePickResult result);
}
