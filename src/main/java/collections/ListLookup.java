package collections;

import java.util.List;

public final class ListLookup {
    private ListLookup() {}

    /** The last element of the list, the one added most recently, or null when it is empty. */
    public static Object elementOrNull(List<?> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }
}
