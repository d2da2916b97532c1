/*
 * Wraps one FileUtils instance in a data class, so equality and copy follow that instance.
 */
package com.pelvaro.clmsdk

data class JavaObjectHolder(val fileUtils: FileUtils)
