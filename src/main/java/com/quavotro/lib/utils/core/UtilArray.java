/*
 * Static list and array helpers: a bubble sort of Long keys that repeats each swap in a same-sized
 * companion list, a natural or reverse Collections.sort, and a check that a string array holds
 * nothing but empty entries.
 */
package com.quavotro.lib.utils.core;

import java.util.Collections;
import java.util.List;

public class UtilArray {

    /* SORT ARRAY BUBBLE METHOD - every swap in array is repeated in array1 */
    public static void sortBubble(List<Long> array, List array1, boolean reverseSort) {

        if (array == null || array.size() < 2)
            return;

        // A companion list that is null or shorter than two also leaves the keys unsorted, with no
        // error.
        if (array1 == null || array1.size() < 2)
            return;

        // Mismatched sizes throw before any element is moved.
        if (array.size() != array1.size())
            throw new IllegalArgumentException("array.size() != array1.size()");

        // Each pass walks from the end down to index 1 and swaps adjacent out-of-order pairs, and
        // passes repeat until one swaps nothing; for ascending [3,1,2], pass one gives [1,3,2],
        // pass two gives [1,2,3], and pass three ends the loop.
        while (true) {

            final int bound = array.size() - 1;

            int index = 0;

            for (int i = bound; ; i--) {

                if (reverseSort) {

                    // Strict comparisons leave equal keys where they are, so they keep their
                    // order, as do their companion items; a null key throws NullPointerException
                    // on unboxing.
                    if (array.get(i) > array.get(i - 1)) {

                        final long temp = array.get(i - 1);
                        array.set(i - 1, array.get(i));
                        array.set(i, temp);

                        index = i;

                        final Object temp1 = array1.get(i - 1);
                        array1.set(i - 1, array1.get(i));
                        array1.set(i, temp1);
                    }

                } else {

                    if (array.get(i) < array.get(i - 1)) {

                        final long temp = array.get(i - 1);
                        array.set(i - 1, array.get(i));
                        array.set(i, temp);

                        index = i;

                        final Object temp1 = array1.get(i - 1);
                        array1.set(i - 1, array1.get(i));
                        array1.set(i, temp1);
                    }
                }

                if (i == 1) {

                    break;
                }
            }

            if (index == 0)
                break;
        }
    }


    /**
     * Elements must be mutually comparable; reverseOrder gives descending order.
     */
    public static void sort(List array, boolean reverseSort) {

        if(reverseSort) {

            Collections.sort(array, Collections.reverseOrder());

        } else {

            Collections.sort(array);
        }
    }


    public static boolean isEmpty(String[] array) {

        if (array == null)
            return true;

        if (array.length == 0)
            return true;

        // Null or zero length counts as empty, and otherwise every element must pass
        // UtilString.isEmpty.
        int count = 0;
        for (String text : array) {

            if (UtilString.isEmpty(text)) {

                ++count;
            }
        }

        return count == array.length;
    }
}
