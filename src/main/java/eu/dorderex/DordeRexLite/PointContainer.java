package eu.dorderex.DordeRexLite;

// holder for a 2D point
public class PointContainer {
	/**
	 * Mutable point. Both fields start at 0 and are written directly.
	 */
	public static class Point2{
		public float posX;
		public float posY;
	}
}
