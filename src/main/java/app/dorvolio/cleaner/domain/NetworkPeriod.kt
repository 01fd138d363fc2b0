package app.dorvolio.cleaner.domain

/** Time window used to attribute app data usage. */
enum class NetworkPeriod { LAST_24H, LAST_30D, THIS_MONTH }
