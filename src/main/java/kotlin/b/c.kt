/*
 * Holds six cached doubles that a() fills, plus a Float rounding helper that first calls
 * kotlin.b.d.a() and then rounds.
 */
package kotlin.b

import kotlin.SinceKotlin

private open class c : b() {
    companion object {
        private var a: Double = 0.toDouble()
        private var b: Double = 0.toDouble()
        private var c: Double = 0.toDouble()
        private var d: Double = 0.toDouble()
        private var e: Double = 0.toDouble()
        private var f: Double = 0.toDouble()

        @JvmStatic
        internal fun a() {
            // Stores log 2, ulp(1.0), its square root and fourth root, and the reciprocals of
            // those two roots.
            a = Math.log(2.0)
            b = Math.ulp(1.0)
            c = Math.sqrt(b)
            d = Math.sqrt(c)
            e = 1 / c
            f = 1 / d
        }

        @SinceKotlin("1.2")
        @JvmStatic
        fun a(`x`: Float): Int {
            kotlin.b.d.a()
            return if (`x`.isNaN()) {
                throw IllegalArgumentException("Cannot round NaN value.")
            } else {
                // Math.round on a Float rounds halves upward, so 2.5f gives 3 and -2.5f gives -2.
                Math.round(`x`)
            }
        }
    }
}
