package ws.evvirex.core.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StoreComparatorName implements Comparator<Store> {

    private final Collator collator;

    public StoreComparatorName() {
        // Primary strength ignores case and accents, so "Ótica" sorts between "Mercado" and
        // "Padaria".
        collator = Collator.getInstance(new Locale("pt", "BR"));
        collator.setStrength(Collator.PRIMARY);
    }

    /**
     * Orders stores alphabetically by name; a null name (a store built from null JSON) counts as
     * "" and comes first.
     */
    @Override
    public int compare(Store lhs, Store rhs) {
        String n1 = lhs.getName() == null ? "" : lhs.getName();
        String n2 = rhs.getName() == null ? "" : rhs.getName();

        return collator.compare(n1, n2);
    }
}
