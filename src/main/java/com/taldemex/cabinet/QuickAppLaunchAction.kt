/*
 * A click callback that launches the one quick app captured at construction.
 */
package com.taldemex.cabinet

internal class QuickAppLaunchAction(
    private val onLaunchApp: (QuickApp) -> Unit,
    private val app: QuickApp
) : Function0<Unit> {
    override fun invoke() {
        onLaunchApp(app)
    }
}
