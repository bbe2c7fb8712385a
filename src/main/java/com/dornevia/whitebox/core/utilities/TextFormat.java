package com.dornevia.whitebox.core.utilities;

/**
 * Stateless TextFormatter
 */
public class TextFormat {
	
	/**
     * Format distance
     * @param distanceInMeters Distance in meters
     * @return String representation
     */
    public static String formatDistance(double distanceInMeters) {
    	double distanceInKilometers = distanceInMeters / 1000;
		
    	if(distanceInKilometers < 1)
    		return String.format("%d m", (int)distanceInMeters);
    	
    	if(distanceInKilometers < 10)
    		return String.format("%2.2f Km", distanceInKilometers);
    	
    	return String.format("%d Km", (int)Math.round(distanceInKilometers));
    	
	}

    /**
     * Format power unit
     * @param powerInWatt Power in watt
     * @return String representation
     */
    public static String formatPowerUnit(int powerInWatt) {
    	float power = (float)powerInWatt/1000;
    	
    	if(power < 1)
			return "W";
		
    	return "kW";
    }

    /**
     * Format power
     * @param powerInWatt Power in watt
     * @return String representation
     */
	public static String formatPower(int powerInWatt) {
		double kWatt = powerInWatt / 1000f;
		
		if(kWatt < 1)
			return String.format("%d W", powerInWatt);
		
		return String.format("%2.2f kW", kWatt);
	}
}
