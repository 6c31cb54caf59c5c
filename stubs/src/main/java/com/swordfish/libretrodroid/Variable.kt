/*
 * Stand-in for the libretro renderer library's core variable (not served by any registry): a
 * core option as a key and its value.
 */
package com.swordfish.libretrodroid

class Variable(var key: String = "", var value: String = "")
