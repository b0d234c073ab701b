/*
 * Immutable coordinate pair: both values are set once by the constructor and only read after.
 */
package stuff.Location;

/**
 * A stored location point: latitude and longitude.
 */
public class MakoLocation {
	private final double latitude;
	private final double longtitude;

	/**
	 * No range check; any double is kept.
	 */
	public MakoLocation(double latitude, double longtitude) {
		this.latitude = latitude;
		this.longtitude = longtitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongtitude() {
		return longtitude;
	}
}
