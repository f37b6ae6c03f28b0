/*
 * Maps Cooper-test inputs to fitness ratings and to a VO2 max estimate. getRating dispatches on
 * Gender to the male or female table; each table is a chain of age bands and result thresholds
 * that yields a Rating. Gender and Rating carry integer ids. fromId maps an id back to its
 * constant or to null, and toLocaleString turns either enum into a label from Android string
 * resources, passing null through. The class holds only constants and static methods.
 */
package com.quavotec.cooperTest;

import static com.quavotec.cooperTest.CooperTestFactory.Rating.ABOVE_AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.BELOW_AVERAGE;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.EXCELLENT;
import static com.quavotec.cooperTest.CooperTestFactory.Rating.POOR;

import android.content.Context;

import com.quavotec.cooperTestLite.R;

public class CooperTestFactory {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private CooperTestFactory() {}

    public static final long TEST_TIME = 720000L;   // 12 minutes converted to ms
    public static final long INTRO_TIME_IN_MILLIS = 2940L; // 3 sec - 60 ms

    public enum Gender {
        /**
         * These ids are the values SettingsActivity stores through setProfileGender, and
         * MainActivity treats a stored gender >= 0 as set, so both ids must stay non-negative.
         */
        MALE(0), FEMALE(1);

        public final int id;

        Gender(int id) {
            this.id = id;
        }

        /**
         * Linear scan over values(); returns null when no constant has the id, e.g. fromId(2) or
         * fromId(-1).
         */
        public static Gender fromId(int id) {
            for (Gender g : values())
                if (g.id == id) return g;

            return null;
        }

        /**
         * Reads the label from string resources through the given Context; the default branch,
         * which returns null, is reached only by a constant without a case here.
         */
        public String toLocaleString(Context context) {

            String s;
            switch (this) {
                case MALE:
                    s = context.getString(R.string.male);
                    break;
                case FEMALE:
                    s = context.getString(R.string.female);
                    break;
                default:
                    s = null;
            }

            return s;
        }

        public static String toLocaleString(Context context, Gender gender) {
            // A null gender yields null instead of a call on a null reference.
            return gender == null ? null : gender.toLocaleString(context);
        }

        public static String toLocaleString(Context context, int genderId) {
            // Combines fromId with the null check, so an unknown id such as 5 yields null rather
            // than throwing.
            return toLocaleString(context, fromId(genderId));
        }
    }

    public enum Rating {
        /**
         * UNDEFINED is what both rating tables return for ages under 13 and what getRating returns
         * in its default branch; it has its own localized label.
         */
        UNDEFINED(-1),
        EXCELLENT(0),
        ABOVE_AVERAGE(1),
        AVERAGE(2),
        BELOW_AVERAGE(3),
        POOR(4);


        public final int id;

        Rating(int id) {
            this.id = id;
        }

        /**
         * Unlike Gender, -1 maps to a constant here (UNDEFINED); only ids outside -1..4 give null.
         */
        public static Rating fromId(int id) {
            for (Rating r : values())
                if (r.id == id) return r;

            return null;
        }

        /**
         * All six constants, UNDEFINED included, have a string resource, so default is reached
         * only by a constant without a case.
         */
        public String toLocaleString(Context context) {
            String s;

            switch (this) {
                case EXCELLENT:
                    s = context.getString(R.string.excellent);
                    break;
                case ABOVE_AVERAGE:
                    s = context.getString(R.string.above_average);
                    break;
                case AVERAGE:
                    s = context.getString(R.string.average);
                    break;
                case BELOW_AVERAGE:
                    s = context.getString(R.string.below_average);
                    break;
                case POOR:
                    s = context.getString(R.string.poor);
                    break;
                case UNDEFINED:
                    s = context.getString(R.string.undefined);
                    break;
                default:
                    s = null;
            }

            return s;
        }

        public static String toLocaleString(Context context, Rating rating) {
            return rating == null ? null : rating.toLocaleString(context);
        }

        public static String toLocaleString(Context context, int ratingId) {
            // Example: an id of 2 resolves AVERAGE and returns the R.string.average text, while 7
            // returns null.
            return toLocaleString(context, fromId(ratingId));
        }
    }

    /**
     * @param gender gender of the person tested
     * @param age    years
     * @param result result of test
     * @return rating for specified parameters
     */
    public static Rating getRating(Gender gender, int age, int result) {

        Rating r;
        // gender must not be null, because switching on a null enum reference throws
        // NullPointerException; both constants have a case, so UNDEFINED comes only from a
        // constant without one.
        switch (gender) {
            case MALE:
                r = getRatingForMale(age, result);
                break;
            case FEMALE:
                r = getRatingForFemale(age, result);
                break;
            default:
                r = Rating.UNDEFINED;
        }

        return r;
    }

    public static Rating getRatingForFemale(int age, int result) {
        // Age bands are 13–14, 15–16, 17–20, 21–29, 30–39, 40–49 and 50 or more, with no upper age
        // limit. Within a band, EXCELLENT needs a result strictly above its threshold, while the
        // other tiers are inclusive lower bounds checked from highest down. Example: age 25 with
        // 2700 fails > 2700 but meets >= 2200, giving ABOVE_AVERAGE, and 2701 gives EXCELLENT.
        // Ages under 13, zero and negatives included, give UNDEFINED.
        return age < 13 ? Rating.UNDEFINED :

                        age <= 14 ?
                                result > 2000 ? EXCELLENT :
                                        result >= 1900 ? ABOVE_AVERAGE :
                                                result >= 1600 ? AVERAGE :
                                                        result >= 1500 ? BELOW_AVERAGE : POOR :

                                age <= 16 ?
                                        result > 2100 ? EXCELLENT :
                                                result >= 2000 ? ABOVE_AVERAGE :
                                                        result >= 1700 ? AVERAGE :
                                                                result >= 1600 ? BELOW_AVERAGE : POOR :

                                        age <= 20 ?
                                                result > 2300 ? EXCELLENT :
                                                        result >= 2100 ? ABOVE_AVERAGE :
                                                                result >= 1800 ? AVERAGE :
                                                                        result >= 1700 ? BELOW_AVERAGE : POOR :

                                                age <= 29 ?
                                                        result > 2700 ? EXCELLENT :
                                                                result >= 2200 ? ABOVE_AVERAGE :
                                                                        result >= 1800 ? AVERAGE :
                                                                                result >= 1500 ? BELOW_AVERAGE : POOR :

                                                        age <= 39 ?
                                                                result > 2500 ? EXCELLENT :
                                                                        result >= 2000 ? ABOVE_AVERAGE :
                                                                                result >= 1700 ? AVERAGE :
                                                                                        result >= 1400 ? BELOW_AVERAGE : POOR :

                                                                age <= 49 ?
                                                                        result > 2300 ? EXCELLENT :
                                                                                result >= 1900 ? ABOVE_AVERAGE :
                                                                                        result >= 1500 ? AVERAGE :
                                                                                                result >= 1200 ? BELOW_AVERAGE : POOR :

                                                                        result > 2200 ? EXCELLENT :
                                                                                result >= 1700 ? ABOVE_AVERAGE :
                                                                                        result >= 1400 ? AVERAGE :
                                                                                                result >= 1100 ? BELOW_AVERAGE : POOR;

    }


    public static Rating getRatingForMale(int age, int result) {
        // Same structure as the female table, but the third band is 17–19, so age 20 falls into
        // the 20–29 band. Example: age 35 with 1400 fails > 2700, >= 2300, >= 1900 and >= 1500, so
        // POOR. Age 19 with 3001 is EXCELLENT, while 3000 only meets >= 2700 for ABOVE_AVERAGE.
        return age < 13 ? Rating.UNDEFINED :
                        age <= 14 ? result > 2700 ? EXCELLENT :
                                result >= 2400 ? ABOVE_AVERAGE :
                                        result >= 2200 ? AVERAGE :
                                                result >= 2100 ? BELOW_AVERAGE : POOR :

                                age <= 16 ? result > 2800 ? EXCELLENT :
                                        result >= 2500 ? ABOVE_AVERAGE :
                                                result >= 2300 ? AVERAGE :
                                                        result >= 2200 ? BELOW_AVERAGE : POOR :

                                        age <= 19 ? result > 3000 ? EXCELLENT :
                                                result >= 2700 ? ABOVE_AVERAGE :
                                                        result >= 2500 ? AVERAGE :
                                                                result >= 2300 ? BELOW_AVERAGE : POOR :

                                                age <= 29 ? result > 2800 ? EXCELLENT :
                                                        result >= 2400 ? ABOVE_AVERAGE :
                                                                result >= 2200 ? AVERAGE :
                                                                        result >= 1600 ? BELOW_AVERAGE : POOR :

                                                        age <= 39 ? result > 2700 ? EXCELLENT :
                                                                result >= 2300 ? ABOVE_AVERAGE :
                                                                        result >= 1900 ? AVERAGE :
                                                                                result >= 1500 ? BELOW_AVERAGE : POOR :

                                                                age <= 49 ? result > 2500 ? EXCELLENT :
                                                                        result >= 2100 ? ABOVE_AVERAGE :
                                                                                result >= 1700 ? AVERAGE :
                                                                                        result >= 1400 ? BELOW_AVERAGE : POOR :


                                                                        result > 2400 ? EXCELLENT :
                                                                                result >= 2000 ? ABOVE_AVERAGE :
                                                                                        result >= 1600 ? AVERAGE :
                                                                                                result >= 1300 ? BELOW_AVERAGE : POOR;
    }

    // Estimates VO2 max from the distance covered in the test:
    // VO2 max = (distance - 504.9) / 44.73

    public static double calcVo2Max(int distanceResult) {
        // The double literals keep the arithmetic floating-point. Example: 2200 gives 1695.1 /
        // 44.73 ≈ 37.9, and any distance below 504.9 yields a negative value.
        return (distanceResult - 504.9D) / 44.73D;
    }
}
