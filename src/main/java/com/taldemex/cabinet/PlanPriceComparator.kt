/*
 * Orders phone plans by price, lowest first, via compareValues.
 */
package com.taldemex.cabinet

class PlanPriceComparator : Comparator<PhonePlan> {
    override fun compare(a: PhonePlan, b: PhonePlan): Int {
        return compareValues(a.price, b.price)
    }
}
