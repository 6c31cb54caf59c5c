/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package club.nordalix.mobile

import androidx.core.content.FileProvider

class ArquivosProvider : FileProvider()
