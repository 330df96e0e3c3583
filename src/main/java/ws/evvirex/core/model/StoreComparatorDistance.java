package ws.evvirex.core.model;

import java.util.Comparator;

public class StoreComparatorDistance implements Comparator<Store> {

    /**
     * Orders stores by ascending distance; Double.compareTo places NaN last.
     */
    @Override
    public int compare(Store lhs, Store rhs) {
        Double r1 = lhs.getDistance();
        Double r2 = rhs.getDistance();

        return r1.compareTo(r2);
    }
}
