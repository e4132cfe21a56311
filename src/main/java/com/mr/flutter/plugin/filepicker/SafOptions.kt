package com.mr.flutter.plugin.filepicker

/**
 * Parsed SAF persistence options from the Flutter layer.
 */
data class SafOptions(
    val requested: Boolean,
    val lifetimeGrant: Boolean,
    val readWrite: Boolean,
    val autoPersist: Boolean,
    val copiesToCache: Boolean = true,
) {
    val persistsGrant: Boolean get() = lifetimeGrant && autoPersist

    val accessName: String get() = if (readWrite) "readWrite" else "readOnly"

    companion object {
        /**
         * A null map gives requested=false with lifetimeGrant and readWrite false. autoPersist and
         * copiesToCache default to true when they are missing or not a Boolean.
         */
        fun from(args: Map<*, *>?): SafOptions = SafOptions(
            requested = args != null,
            lifetimeGrant = args?.get("grant") == "lifetime",
            readWrite = args?.get("access") == "readWrite",
            autoPersist = args?.get("autoPersist") as? Boolean ?: true,
            copiesToCache = args?.get("copyToCache") as? Boolean ?: true,
        )
    }
}
