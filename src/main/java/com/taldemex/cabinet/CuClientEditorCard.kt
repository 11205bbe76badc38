package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Holds 38 captured values and replays them, in constructor order, as the leading arguments of
 * cuClientEditorCardContent whenever this is invoked with a Composer and an Int.
 */
class CuClientEditorCard(
    @JvmField val client: JSONObject,
    @JvmField val fullName: String,
    @JvmField val onFullName: Function1<String, Unit>,
    @JvmField val clientCode: String,
    @JvmField val onClientCode: Function1<String, Unit>,
    @JvmField val phone: String,
    @JvmField val onPhone: Function1<String, Unit>,
    @JvmField val email: String,
    @JvmField val onEmail: Function1<String, Unit>,
    @JvmField val segmentCode: String,
    @JvmField val onSegmentCode: Function1<String, Unit>,
    @JvmField val cabinetDomain: String,
    @JvmField val onCabinetDomain: Function1<String, Unit>,
    @JvmField val active: Boolean,
    @JvmField val onActive: Function1<Boolean, Unit>,
    @JvmField val verified: Boolean,
    @JvmField val onVerified: Function1<Boolean, Unit>,
    @JvmField val selfRegistered: Boolean,
    @JvmField val onSelfRegistered: Function1<Boolean, Unit>,
    @JvmField val password: String,
    @JvmField val onPassword: Function1<String, Unit>,
    @JvmField val onSetPassword: Function0<Unit>,
    @JvmField val tier: String,
    @JvmField val onTier: Function1<String, Unit>,
    @JvmField val playerMode: String,
    @JvmField val onPlayerMode: Function1<String, Unit>,
    @JvmField val displayName: String,
    @JvmField val onDisplayName: Function1<String, Unit>,
    @JvmField val companyName: String,
    @JvmField val onCompanyName: Function1<String, Unit>,
    @JvmField val note: String,
    @JvmField val onNote: Function1<String, Unit>,
    @JvmField val onSave: Function0<Unit>,
    @JvmField val onCreate: Function0<Unit>,
    @JvmField val onResetAttempts: Function0<Unit>,
    @JvmField val onReload: Function0<Unit>,
    @JvmField val onDelete: Function0<Unit>,
    @JvmField val onClose: Function0<Unit>
) : Function2<Composer, Int, Unit> {

    // The order must match cuClientEditorCardContent's parameters exactly. Neighbouring String and
    // Function1<String, Unit> slots share types, so a swap still compiles but wires a value to the
    // wrong callback.
    override fun invoke(composer: Composer, changed: Int): Unit = cuClientEditorCardContent(client, fullName, onFullName, clientCode, onClientCode, phone, onPhone, email, onEmail, segmentCode, onSegmentCode, cabinetDomain, onCabinetDomain, active, onActive, verified, onVerified, selfRegistered, onSelfRegistered, password, onPassword, onSetPassword, tier, onTier, playerMode, onPlayerMode, displayName, onDisplayName, companyName, onCompanyName, note, onNote, onSave, onCreate, onResetAttempts, onReload, onDelete, onClose, composer, changed)
}
