/*
 * Maps a list index to the key computed from the item there.
 */
package app.dorvolio.cleaner.ui

class KeyOf3(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
