/*
 * A no-argument callback that opens the report dialog by filling its state with data built from
 * the threat verdict.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class ThreatReportAction(
    private val threat: MyGksThreatVerdict,
    private val threatReport: MutableState<MyGksReportDialogData?>,
) : () -> Unit {
    override fun invoke() {
        threatReport.value = myGksThreatReportDialog(threat, "Сообщение")
    }
}
