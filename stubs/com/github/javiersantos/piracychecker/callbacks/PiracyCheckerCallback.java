/*
 * Stand-in for com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback (result
 * callback of the licence checker).
 */
package com.github.javiersantos.piracychecker.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;

public abstract class PiracyCheckerCallback
{
    public abstract void allow();

    public abstract void doNotAllow(@NonNull PiracyCheckerError error, @Nullable PirateApp app);

    public void onError(@NonNull PiracyCheckerError error)
    {
    }
}
