package uk.co.norbenex.me_at.utils;

public class MathUtils {

   /**
     * Computes the angle of the vector to the origin (0,0),
    */
    public static double angleToOrigin(double x, double y) {
        // Result is in (-π, π], measured from the positive x axis.
        return Math.atan2(y, x);
    }

    //TODO: maybe compute angle as 0-2π?
    public static double angleBetween( double vertexX,double vertexY, double startX,double startY,double endX,double endY) {
        // Both angles are taken relative to the vertex. For vertex (0,0), start (1,0) and end
        // (0,1), this gives 0 and π/2, so the result is π/2.
        double a = angleToOrigin(startX - vertexX, startY - vertexY);
        double b = angleToOrigin(endX - vertexX, endY - vertexY);

        double c = Math.abs(a - b);

        //We assume that the angle we want is the smaller of the two possible ones and will not be oriented around the other way
        //In this case, subtract the difference from a whole circle (2PI) to get the smaller angle
        if (c > Math.PI)
            c = (Math.PI * 2) - c;
        return c;
    }

    public static double lengthOf(double x1, double y1, double x2, double y2) {
        //NB: sqrt(dx^2+dy^2) overflows for large numbers,
        double dy = y2 - y1;
        double dx = x2 - x1;
        return Math.sqrt(dx*dx + dy*dy);
    }

    /**
     * Writes the unit vector into result[0..1]. Equal points give length 0, so both entries become
     * NaN.
     */
    public static void directionOf(double[] result, double x1, double y1, double x2, double y2) {
        double length = lengthOf(x1,y1,x2,y2);
        result[0] = (x2 - x1)/length;
        result[1] = (y2 - y1)/length;
    }

    /**
     * x2,y2 are a direction, not a point. For start (1,1), direction (1,0) and length 3, the
     * result is (4,1).
     */
    public static void projectAlongVector(double[]result,double x1, double y1, double x2, double y2, double length) {
        result[0] = x1 + x2 * length;
        result[1] = y1 + y2 * length;
    }

    /**
     * t is not clamped. Values outside 0..1 extrapolate past a or b.
     */
    public static float interpolate(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
