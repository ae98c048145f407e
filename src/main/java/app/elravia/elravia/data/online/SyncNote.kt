/*
 * Declares three constants with no properties or behaviour of their own.
 */
package app.elravia.elravia.data.online

enum class SyncNote {
    OK,
    LOOSE,
    OFF,
}
