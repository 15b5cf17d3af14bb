/*
 * Runs SyncTasks and receives local storage as a factory function.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.ImLocalStorage

interface SyncModule {
    fun execute(task: SyncTask)
    fun initStorage(storage: () -> ImLocalStorage)
}
