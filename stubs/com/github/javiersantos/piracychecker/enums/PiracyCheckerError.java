/*
 * Stand-in for com.github.javiersantos.piracychecker.enums.PiracyCheckerError (why the licence
 * check failed).
 */
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError
{
    NOT_LICENSED
}
