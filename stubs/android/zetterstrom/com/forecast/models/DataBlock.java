/*
 * Stand-in for android.zetterstrom.com.forecast.models.DataBlock (forecast-android).
 */
package android.zetterstrom.com.forecast.models;

import java.io.Serializable;
import java.util.ArrayList;

public class DataBlock implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<DataPoint> mDataPoints;

    public DataBlock(ArrayList<DataPoint> dataPoints)
    {
        mDataPoints = dataPoints;
    }

    public ArrayList<DataPoint> getDataPoints()
    {
        return mDataPoints;
    }
}
