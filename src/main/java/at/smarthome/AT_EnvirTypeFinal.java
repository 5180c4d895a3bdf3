/*
 * Declares fixed string constants that name kinds of environment reading, such as temperature,
 * humidity, co2, voc and the pm variants.
 */
package at.smarthome;

public class AT_EnvirTypeFinal {
    public static final String TEMPERATURE = "temperature";
    public static final String HUMIDITY = "humidity";
    public static final String PM = "pm";
    public static final String AIRQ = "airq";
    public static final String CO2 = "co2";
    public static final String ILLUMINATION = "illumination ";
    public static final String VOC = "voc";
    public static final String PM10 = "pm10";
    public static final String PM25 = "pm2.5";
}
