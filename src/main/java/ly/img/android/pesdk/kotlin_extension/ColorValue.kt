package ly.img.android.pesdk.kotlin_extension

/** An ARGB colour written as a Long literal, as the Int that Android takes. */
fun Long.ColorValue(): Int = toInt()
