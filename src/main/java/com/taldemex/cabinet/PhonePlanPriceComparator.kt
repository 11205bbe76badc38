package com.taldemex.cabinet

import java.util.Comparator

// компаратор, упорядочивающий PhonePlan по возрастанию цены
class PhonePlanPriceComparator<T> : Comparator<T> {
    /**
     * casts both sides, so any element that isn't a PhonePlan throws ClassCastException
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as PhonePlan).price, (o2 as PhonePlan).price)
}
