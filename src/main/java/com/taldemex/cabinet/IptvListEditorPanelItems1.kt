package com.taldemex.cabinet

/**
 * Returns null for every argument, whatever page holds.
 */
class IptvListEditorPanelItems1 : Function1<Any?, Nothing?> {
    public override operator fun invoke(page: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = IptvListEditorPanelItems1()
    }
}
