/*
 * A mutable set of map entries whose membership test and removal are final and forward to the
 * subclass hooks doContainsEntry and doRemoveEntry, so subclasses only supply those two checks.
 */
package collect

import sets.BaseMutableSet

internal abstract class AbstractEntrySet : BaseMutableSet<Map.Entry<*, *>>() {

    final override fun contains(element: Map.Entry<*, *>): Boolean {
        return containsEntry(element)
    }

    fun containsEntry(element: Map.Entry<*, *>): kotlin.Boolean {
        return doContainsEntry(element)
    }

    abstract fun doContainsEntry(element: Map.Entry<*, *>): kotlin.Boolean

    final override fun remove(element: Map.Entry<*, *>): kotlin.Boolean {
        return doRemoveEntry(element)
    }

    abstract fun doRemoveEntry(element: Map.Entry<*, *>): kotlin.Boolean
}
