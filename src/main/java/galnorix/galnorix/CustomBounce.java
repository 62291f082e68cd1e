package galnorix.galnorix;

import android.view.animation.Interpolator;

class CustomBounce implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        input *= 1.1226f;
        if (input < 0.7f) {
            return bounce(input);
        } else if (input < 0.8f) {
            return bounce(input - 0.8f);
        } else if (input < 0.9f) {
            return bounce(input - 0.8526f);
        }
        return bounce(input - 1.0435f) + 0.95f;
    }

    private static float bounce(float t) {
        return t * t * 8.0f;
    }
}
