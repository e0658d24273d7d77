/*
 * Gives three ways to find the point a given fraction of the way from a to b, where 0 gives a and
 * 1 gives b. The fraction is not clamped. Linear blends latitude and longitude directly, and
 * LinearFixed does the same but turns the longitude gap into the shorter direction across ±180.
 * Spherical follows the great circle by weighting the two points as 3D unit vectors.
 */
package com.galberix.app.utils;

import com.google.android.gms.maps.model.LatLng;

import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.toDegrees;
import static java.lang.Math.toRadians;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {

        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // For a (10,20), b (20,40) and fraction 0.5, this gives (15,30).
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lng = (b.longitude - a.longitude) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            // take the shorter way across the antimeridian
            if (Math.abs(lngDelta) > 180) {
                // For longitudes 170 and -170 the delta -340 becomes +20, so fraction 0.5 gives
                // 180, which LatLng normalizes to -180, the same meridian.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double fromLat = toRadians(a.latitude);
            double fromLng = toRadians(a.longitude);
            double toLat = toRadians(b.latitude);
            double toLng = toRadians(b.longitude);
            double cosFromLat = cos(fromLat);
            double cosToLat = cos(toLat);

            // Central angle in radians, from 0 to π.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = sin(angle);
            // sin of the angle is near zero both for coinciding points and for nearly opposite
            // ones, where the weights would divide by almost zero; both cases return a unchanged.
            if (sinAngle < 1E-6) {
                return a;
            }
            // Slerp weights: fraction 0 gives a1=1 and b1=0, so the result is a; fraction 1 gives
            // the reverse, so the result is b.
            double a1 = sin((1 - fraction) * angle) / sinAngle;
            double b1 = sin(fraction * angle) / sinAngle;

            // Each endpoint is turned into x, y, z on the unit sphere and the two are weighted and
            // summed.
            double x = a1 * cosFromLat * cos(fromLng) + b1 * cosToLat * cos(toLng);
            double y = a1 * cosFromLat * sin(fromLng) + b1 * cosToLat * sin(toLng);
            double z = a1 * sin(fromLat) + b1 * sin(toLat);

            // atan2 turns the summed vector back into latitude and longitude; its length need not
            // be 1 because atan2 only uses ratios.
            double lat = atan2(z, sqrt(x * x + y * y));
            double lng = atan2(y, x);
            return new LatLng(toDegrees(lat), toDegrees(lng));
        }

        /**
         * Haversine formula: asin of the square root of the half-chord term gives half the central
         * angle, so the result is doubled.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * asin(sqrt(pow(sin(dLat / 2), 2) +
                    cos(fromLat) * cos(toLat) * pow(sin(dLng / 2), 2)));
        }

    }

}
