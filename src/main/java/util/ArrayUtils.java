package util;

import java.util.Arrays;

public class ArrayUtils {

    /**
     * Pads the array to size by repeating its last element, e.g. {14} to 3 gives {14, 14, 14}.
     * An empty array or one already that long is returned as it is.
     */
    public static int[] expandToSizeWithLastElement(int[] array, int size) {
        if (array == null || array.length == 0 || array.length >= size) {
            return array;
        }
        int[] expanded = Arrays.copyOf(array, size);
        Arrays.fill(expanded, array.length, size, array[array.length - 1]);
        return expanded;
    }
}
