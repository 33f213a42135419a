/*
 * Adds a signal sample to a history with SignalHistory's plus operator and returns the result.
 */
package com.welbeno.netz.ui.main

import com.welbeno.netz.telephony.SignalHistory
import com.welbeno.netz.telephony.SignalSample

internal class MainViewModelSignalHistoryFunction {

    suspend operator fun invoke(history: SignalHistory, sample: SignalSample): SignalHistory =
        history + sample
}
