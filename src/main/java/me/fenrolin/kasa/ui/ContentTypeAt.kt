/*
 * Turns an item-to-type function into an index-to-type lookup over items.
 */
package me.fenrolin.kasa.ui

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
