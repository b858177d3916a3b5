/*
 * Turns a point's offset from an origin into an angle in degrees, counterclockwise from the
 * positive x axis, in the range [0, 360).
 */
package com.selnenix.cartunes.controls;

public class ControlUtils {

    public static double getAngleDegrees(int originX, int originY, int x, int y) {
        int diffX = x - originX;
        // Negated because screen y grows downward, so points above the origin get positive angles.
        int diffY = (y - originY) * -1;
        double theta = Math.atan2(diffY, diffX);
        double finalTheta = Math.toDegrees(theta);
        // atan2 gives -180 to 180; a point straight below the origin gives -90, which becomes 270.
        if (finalTheta < 0) {
            finalTheta = finalTheta + 360;
        }
        return finalTheta;
    }
}
