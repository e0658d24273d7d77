/*
 * Mirrors a nested directions-style JSON reply for Gson: each route holds legs, each leg holds
 * distance and duration text plus steps, and each step holds a polyline's points string. Callers
 * walk getmRouteList, then getmLegsList, then getmStepsList and getmPolyline, and any level can be
 * null when its key is missing. Every nested type is a non-static inner class implementing
 * Serializable, so Java serialization of one also writes its enclosing instance, which is why each
 * enclosing class must stay Serializable.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NearbyPathResponseModel implements Serializable {

    /**
     * Top-level "routes" array; the setter lets a caller replace the parsed list wholesale.
     */
    @SerializedName("routes")
    private List<Routes> mRouteList;

    public List<Routes> getmRouteList() {
        return mRouteList;
    }
    public void setmRouteList(List<Routes> mRouteList) {
        this.mRouteList = mRouteList;
    }

    public class Routes implements Serializable {
        @SerializedName("legs")
        private List<Legs> mLegsList;

        public List<Legs> getmLegsList() {
            return mLegsList;
        }

        public void setmLegsList(List<Legs> mLegsList) {
            this.mLegsList = mLegsList;
        }

        /**
         * One leg of a route; distance and duration are kept only as display text, not as numbers.
         */
        public class Legs implements Serializable {
            @SerializedName("distance")
            private Distance mDistance;
            @SerializedName("duration")
            private Duration mDuration;
            @SerializedName("steps")
            private List<Steps> mStepsList;

            public Distance getmDistance() {
                return mDistance;
            }

            public void setmDistance(Distance mDistance) {
                this.mDistance = mDistance;
            }

            public Duration getmDuration() {
                return mDuration;
            }

            public void setmDuration(Duration mDuration) {
                this.mDuration = mDuration;
            }

            public List<Steps> getmStepsList() {
                return mStepsList;
            }

            public void setmStepsList(List<Steps> mStepsList) {
                this.mStepsList = mStepsList;
            }

            public class Steps implements Serializable {
                @SerializedName("polyline")
                private Polyline mPolyline;

                public Polyline getmPolyline() {
                    return mPolyline;
                }

                public void setmPolyline(Polyline mPolyline) {
                    this.mPolyline = mPolyline;
                }

                /**
                 * Holds the step's "points" string exactly as received; nothing here decodes it
                 * into coordinates.
                 */
                public class Polyline implements Serializable {
                    @SerializedName("points")
                    private String points;

                    public String getPoints() {
                        return points;
                    }

                    public void setPoints(String points) {
                        this.points = points;
                    }
                }

            }

            /**
             * Reads only the JSON "text" member of the duration object into a String; Gson skips
             * any other members it carries.
             */
            public class Duration implements Serializable {
                @SerializedName("text")
                private String mDurationValue;

                public String getmDurationValue() {
                    return mDurationValue;
                }

                public void setmDurationValue(String mDurationValue) {
                    this.mDurationValue = mDurationValue;
                }
            }

            public class Distance implements Serializable {
                @SerializedName("text")
                public String mDistanceValue;

                public String getmDistanceValue() {
                    return mDistanceValue;
                }

                public void setmDistanceValue(String mDistanceValue) {
                    this.mDistanceValue = mDistanceValue;
                }
            }
        }
    }
}
