package tv.simple.utilities;

import java.io.Serializable;

/**
 * A position of the EPG grid and 3D scroll views
 */
public class Point implements Serializable {
	/**
	 * Immutable: both coordinates are fixed by the constructor.
	 */
	private final double mX;
	private final double mY;

	public Point(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}
}
