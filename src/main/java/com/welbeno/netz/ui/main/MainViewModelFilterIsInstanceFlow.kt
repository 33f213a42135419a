/*
 * Wraps an upstream flow so that each collection sends its values through the Ready-only filter
 * collector before they reach the caller's collector.
 */
package com.welbeno.netz.ui.main

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MainViewModelFilterIsInstanceFlow<T>(private val upstream: Flow<T>) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) =
        upstream.collect(collector = MainViewModelFilterIsInstanceCollector(collector))
}
