/*
 * Tests UtilArray's paired bubble sort, which orders a key list and moves the value list with it,
 * and its check that every entry is empty.
 */
package com.quavotro.lib.utils.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UtilArrayTest {

    @Test
    public void sortBubbleSortsBothListsByTheFirst() {
        List<Long> keys = new ArrayList<>(Arrays.asList(3L, 1L, 4L, 2L));
        List<String> values = new ArrayList<>(Arrays.asList("c", "a", "d", "b"));

        // The sort is ascending when the flag is false and descending when true, and each value
        // keeps its key, so "a" stays with 1.
        UtilArray.sortBubble(keys, values, false);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), keys);
        assertEquals(Arrays.asList("a", "b", "c", "d"), values);

        UtilArray.sortBubble(keys, values, true);
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), keys);
        assertEquals(Arrays.asList("d", "c", "b", "a"), values);

        // Lists of different sizes are refused before any swap, as the unchanged keys show.
        assertThrows(IllegalArgumentException.class,
                () -> UtilArray.sortBubble(keys, new ArrayList<>(Arrays.asList("a", "b")), false));
        assertEquals(Arrays.asList(4L, 3L, 2L, 1L), keys);
    }

    @Test
    public void isEmptyOnlyWhenEveryEntryIsEmpty() {
        // Null and "" both count as empty, and a zero-length array is empty too.
        assertTrue(UtilArray.isEmpty(new String[]{"", null}));
        assertFalse(UtilArray.isEmpty(new String[]{"", "a"}));
        assertTrue(UtilArray.isEmpty(new String[0]));
    }
}
