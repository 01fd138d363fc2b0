/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package app.dorvolio.cleaner.ui

object NullKey3 : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
