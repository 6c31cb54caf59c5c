/*
 * Stateless, so the single INSTANCE can be shared. Key "k" with value "v" yields "k=v", with no
 * escaping of either part.
 */
package club.nordalix.mobile

import com.swordfish.libretrodroid.Variable
import kotlin.jvm.internal.Lambda

// Formats a core variable as "key=value".
internal class VariableFormatter : Lambda<CharSequence>(1), Function1<Variable, CharSequence> {

    override fun invoke(it: Variable): CharSequence {
        return it.key + "=" + it.value
    }

    companion object {
        @JvmField
        val INSTANCE = VariableFormatter()
    }
}
