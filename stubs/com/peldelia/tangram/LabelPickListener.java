/*
 * Stand-in for com.peldelia.tangram.LabelPickListener (Tangram map renderer of the vector-map SDK).
 */
package com.peldelia.tangram;

import androidx.annotation.Nullable;

public interface LabelPickListener
{
    void onLabelPickComplete(@Nullable LabelPickResult result);
}
