/*
 * Orders RegType values by enum declaration order, using compareTo.
 */
package sample;

import java.util.Comparator;

class RegTypeComparator implements Comparator<RegType> {

    @Override
    public int compare(RegType o1, RegType o2) {
        return o1.compareTo(o2);
    }
}
