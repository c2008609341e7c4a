/*
 * Part of the stand-ins for the retrofit clients of services that can't be had here (the Pelias
 * geocoder, com.peldelia.pelias, and the weather service, android.zetterstrom.com.forecast): a
 * retrofit2 Call that is answered by the stand-in itself instead of by an HTTP server. The callback runs on the
 * main thread, as retrofit's does on Android.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AnsweredCall<T> implements Call<T>
{
    private final Callable<T> mAnswer;
    private volatile boolean mExecuted = false;
    private volatile boolean mCanceled = false;

    public AnsweredCall(Callable<T> answer)
    {
        mAnswer = answer;
    }

    @Override
    public Response<T> execute() throws IOException
    {
        mExecuted = true;

        if (mCanceled)
            throw new IOException("Canceled");

        try
        {
            return Response.success(mAnswer.call());
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void enqueue(Callback<T> callback)
    {
        mExecuted = true;

        new Handler(Looper.getMainLooper()).post(() -> {
            Response<T> response;

            try
            {
                response = execute();
            }
            catch (IOException e)
            {
                callback.onFailure(this, e);
                return;
            }

            callback.onResponse(this, response);
        });
    }

    @Override
    public boolean isExecuted()
    {
        return mExecuted;
    }

    @Override
    public void cancel()
    {
        mCanceled = true;
    }

    @Override
    public boolean isCanceled()
    {
        return mCanceled;
    }

    @Override
    public Call<T> clone()
    {
        return new AnsweredCall<>(mAnswer);
    }

    /**
     * No request goes out; like retrofit's own Response.success, the answer names localhost.
     */
    @Override
    public Request request()
    {
        return new Request.Builder().url("http://localhost/").build();
    }

    @Override
    public Timeout timeout()
    {
        return Timeout.NONE;
    }
}
