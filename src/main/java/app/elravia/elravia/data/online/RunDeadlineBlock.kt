/*
 * Calls the block once inline and returns its result as nullable.
 */
package app.elravia.elravia.data.online

import kotlinx.coroutines.CoroutineScope

suspend inline fun <T> CoroutineScope.runDeadlineBlock(block: suspend () -> T): T? {
    return block()
}
