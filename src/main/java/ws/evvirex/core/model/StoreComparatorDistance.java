/*
 * Orders stores by ascending distance; Double.compareTo places NaN after every number.
 */
package ws.evvirex.core.model;

import java.util.Comparator;

public class StoreComparatorDistance implements Comparator<Store> {

    @Override
    public int compare(Store lhs, Store rhs) {
        Double d1 = lhs.getDistance();
        Double d2 = rhs.getDistance();

        return d1.compareTo(d2);
    }
}
