/*
 * Holds the locale and the date, time, timestamp and decimal patterns and symbols used to format
 * values, with built-in date and time patterns as defaults. The copy constructor copies field
 * references, so a copy shares the original's DecimalFormatSymbols object. A later load on either
 * one that sets a separator changes both.
 */
package com.valsalia.sql;

import com.valsalia.global.SqlValueConverter;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

public class FormatSettings {
    public Locale locale = null;
    public String dateFormat = "yyyy-MM-dd";
    public String timeFormat = "HH:mm:ss";
    public String timestampFormat = "yyyy-MM-dd HH:mm:ss";
    public String decimalFormat = null;
    public DecimalFormatSymbols decimalSymbols = null;

    public FormatSettings() {
    }

    public FormatSettings(FormatSettings originalSettings) {
        this.locale = originalSettings.locale;
        this.dateFormat = originalSettings.dateFormat;
        this.timeFormat = originalSettings.timeFormat;
        this.timestampFormat = originalSettings.timestampFormat;
        this.decimalFormat = originalSettings.decimalFormat;
        this.decimalSymbols = originalSettings.decimalSymbols;
    }

    /**
     * Overrides only from properties that are present and long enough. Locale and the date, time
     * and timestamp patterns need at least two characters, decimalFormat needs at least one, and
     * each separator needs exactly one; anything else keeps the current value. The locale is read
     * first, so symbols created here use the newly loaded locale. Existing symbols are not rebuilt
     * when the locale changes. For example, a decimalSeparator of "," with no locale creates
     * symbols for the default locale and sets ',' as the separator.
     */
    public void load(Properties props) {
        String locale = props.getProperty("locale");
        if (locale != null && locale.length() > 1) {
            this.locale = SqlValueConverter.toLocale(locale);
        }

        String dateFormat = props.getProperty("dateFormat");
        if (dateFormat != null && dateFormat.length() > 1) {
            this.dateFormat = dateFormat;
        }

        String timeFormat = props.getProperty("timeFormat");
        if (timeFormat != null && timeFormat.length() > 1) {
            this.timeFormat = timeFormat;
        }

        String timestampFormat = props.getProperty("timestampFormat");
        if (timestampFormat != null && timestampFormat.length() > 1) {
            this.timestampFormat = timestampFormat;
        }

        String decimalFormat = props.getProperty("decimalFormat");
        if (decimalFormat != null && decimalFormat.length() > 0) {
            this.decimalFormat = decimalFormat;
        }

        String decimalSymbol = props.getProperty("decimalSeparator");
        if (decimalSymbol != null && decimalSymbol.length() == 1) {
            if (this.decimalSymbols == null) {
                if (this.locale != null) {
                    this.decimalSymbols = new DecimalFormatSymbols(this.locale);
                } else {
                    this.decimalSymbols = new DecimalFormatSymbols();
                }
            }

            this.decimalSymbols.setDecimalSeparator(decimalSymbol.charAt(0));
        }

        decimalSymbol = props.getProperty("groupingSeparator");
        if (decimalSymbol != null && decimalSymbol.length() == 1) {
            if (this.decimalSymbols == null) {
                if (this.locale != null) {
                    this.decimalSymbols = new DecimalFormatSymbols(this.locale);
                } else {
                    this.decimalSymbols = new DecimalFormatSymbols();
                }
            }

            this.decimalSymbols.setGroupingSeparator(decimalSymbol.charAt(0));
        }

    }
}
