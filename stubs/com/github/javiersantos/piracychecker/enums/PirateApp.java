/*
 * Stand-in for com.github.javiersantos.piracychecker.enums.PirateApp (a pirate app found on the
 * device). The stand-in checker looks for none.
 */
package com.github.javiersantos.piracychecker.enums;

public class PirateApp
{
}
