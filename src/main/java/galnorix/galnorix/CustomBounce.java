/*
 * Interpolator that scales progress by 1.1226 and maps it onto four t*t*8 arcs, each later arc
 * shifted and lifted to a higher base, giving shrinking bounces.
 */
package galnorix.galnorix;

import android.view.animation.Interpolator;

class CustomBounce implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        input *= 1.1226f;
        if (input < 0.3535f) {
            return bounce(input);
        } else if (input < 0.7408f) {
            return bounce(input - 0.54719f) + 0.7f;
        } else if (input < 0.9644f) {
            return bounce(input - 0.8526f) + 0.9f;
        }
        return bounce(input - 1.0435f) + 0.95f;
    }

    private static float bounce(float t) {
        return t * t * 8.0f;
    }
}
