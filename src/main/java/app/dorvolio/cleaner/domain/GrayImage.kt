package app.dorvolio.cleaner.domain

/** Plain mutable grayscale raster. */
class GrayImage(val w: Int, val h: Int, val px: IntArray)
