/*
 * Computes the great-circle distance in kilometres from a stored origin to a given point, using
 * the spherical law of cosines on a 6371 km sphere. updateLocation must be called first to set the
 * origin in radians; until then the origin is latitude 0, longitude 0. Results are rounded half-up
 * to two decimals.
 */
package jaltetix.phone.branch;

import android.content.Context;
import android.location.Location;

import java.math.BigDecimal;

public class DistanceCalculator {
	private Context context;
    private final double meanRadiusKm = 6371;
    private final double equatorRadiusKm = 6378.137;
	private double latitudeRadians;    
    private double longitudeRadians;
    
    public DistanceCalculator(Context context){
    	this.context=context;
    }
    
    /** 以球面餘弦定理計算與目前位置的距離(公里)，取到小數第二位 */
    public double distanceTo(double lat2, double lng2) {   
    	double lng2rad=DegreesToRadians(lng2);    	
    	double lat2rad=DegreesToRadians(lat2);
    	double a = Math.sin(latitudeRadians) * Math.sin(lat2rad);           
    	  double b = Math.cos(latitudeRadians) *                
    			  Math.cos(lat2rad) *                 
    			  Math.cos(lng2rad - longitudeRadians);         
    	  // Clamping the cosine to [-1, 1] keeps floating rounding from making acos return NaN for
    	  // identical or antipodal points.
    	  double c = Math.acos(Math.max(-1.0, Math.min(1.0, a + b)));          
    	  double meanDistanceKm = meanRadiusKm * c;         
    	  
    	  // Multiplying and then dividing by 1000 leaves the kilometre value as it was. Only the
    	  // rounding changes it; for example, 12.345 becomes 12.35.
    	  return roundTo((meanDistanceKm*1000) / 1000 , 2);
    }

    private double DegreesToRadians(double degrees) {        
    	return degrees * (Math.PI / 180);    
    }
 
    private double roundTo(double value, int places) {         
    	// Going through Double.toString rounds the decimal digits as printed, not the exact binary
    	// expansion.
    	BigDecimal bd = new BigDecimal(Double.toString(value));
    	// Dividing by 1 at the given scale is how the BigDecimal rounding to places digits is
    	// applied.
    	bd = bd.divide(new BigDecimal("1"), places, BigDecimal.ROUND_HALF_UP);                 
    	return bd.doubleValue();    
    }
    
    public void updateLocation(Location location){    	    		
    	latitudeRadians=DegreesToRadians(location.getLatitude());           
    	longitudeRadians=DegreesToRadians(location.getLongitude());
    }
}
