/*
 * Maps an enum constant to the same-named constant of another enum type, or null if none matches.
 */
package core.util

inline fun <Source : Enum<Source>, reified Target : Enum<Target>>
        Source.safeMapEnumByName(): Target? {
    return enumValues<Target>()
        .firstOrNull { it.name == this.name }
}
