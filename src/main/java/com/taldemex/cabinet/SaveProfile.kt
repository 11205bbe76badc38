/*
 * Pushes every edited profile field from Compose state to the server in one updateProfile call run
 * through apiRun, which also receives the message and reload callbacks. Whether VIP styling is
 * allowed decides, field by field, whether the user's edit or a neutral value is sent.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Display name, full name, phone, email, name colour and frame colour and style are always sent as
 * edited. The rest depend on canUseVipStyle: with it false, any typed company name goes out as ""
 * and any chosen profile type goes out as "company".
 */
suspend fun saveProfile(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    canUseVipStyle: Boolean,
    editDisplayName: MutableState<String>,
    editFullName: MutableState<String>,
    editPhone: MutableState<String>,
    editEmail: MutableState<String>,
    editDisplayColor: MutableState<String>,
    editDisplayFont: MutableState<String>,
    editCompanyName: MutableState<String>,
    editCompanyColor: MutableState<String>,
    editCompanyFont: MutableState<String>,
    editCompanyProfileType: MutableState<String>,
    editRepresentedCompany: MutableState<String>,
    editCompanyPosition: MutableState<String>,
    editFrameColor: MutableState<String>,
    editFrameStyle: MutableState<String>,
    editShowcaseColor: MutableState<String>,
    editShowcaseEffect: MutableState<String>,
    editShowcaseStyleJson: MutableState<String>,
) {
    // State values are read when this block runs, not when saveProfile is entered. The block ends
    // with the success text, which becomes its result for apiRun.
    apiRun(onMessage, reload) {
        // VIP-only fields are sent empty (profile type falls back to "company") without VIP styling
        Spi4kaApi.updateProfile(
            token = token,
            displayName = editDisplayName.value,
            fullName = editFullName.value,
            phone = editPhone.value,
            email = editEmail.value,
            displayNameColor = editDisplayColor.value,
            displayNameFont = if (canUseVipStyle) editDisplayFont.value else "",
            companyName = if (canUseVipStyle) editCompanyName.value else "",
            companyNameColor = if (canUseVipStyle) editCompanyColor.value else "",
            companyNameFont = if (canUseVipStyle) editCompanyFont.value else "",
            companyProfileType = if (canUseVipStyle) editCompanyProfileType.value else "company",
            representedCompanyName = if (canUseVipStyle) editRepresentedCompany.value else "",
            companyPosition = if (canUseVipStyle) editCompanyPosition.value else "",
            profileFrameColor = editFrameColor.value,
            profileFrameStyle = editFrameStyle.value,
            showcaseColor = if (canUseVipStyle) editShowcaseColor.value else "",
            showcaseEffect = if (canUseVipStyle) editShowcaseEffect.value else "",
            showcaseStyleJson = if (canUseVipStyle) editShowcaseStyleJson.value else ""
        )
        "Профиль сохранён"
    }
}
