/*
 * Stand-in for com.peldelia.tangram.MarkerPickListener (Tangram map renderer of the vector-map SDK).
 */
package com.peldelia.tangram;

import androidx.annotation.Nullable;

public interface MarkerPickListener
{
    void onMarkerPickComplete(@Nullable MarkerPickResult result);
}
