// Stand-in for the Baidu location SDK's BDLocation: a plain position (type code, latitude, longitude, radius).
package com.baidu.location;

public class BDLocation {

	/** Result code of the fix; the app treats 163..167 as failures. */
	private int locType;
	private double latitude;
	private double longitude;
	private float radius;

	public BDLocation() {
	}

	public BDLocation(int locType, double latitude, double longitude) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
