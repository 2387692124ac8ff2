package com.janoside.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Returns a new list holding the elements in reverse order; the argument is not changed.
     */
    public static <T> List<T> reversedList(List<T> list) {
        List<T> reversed = new ArrayList<>(list);
        Collections.reverse(reversed);

        return reversed;
    }
}
