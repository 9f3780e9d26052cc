package sets

/** The mutable-set base of this code's collections: the Kotlin library's AbstractMutableSet. */
typealias BaseMutableSet<E> = AbstractMutableSet<E>
