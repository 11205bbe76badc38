package com.taldemex.cabinet

import androidx.compose.runtime.Composer
import org.json.JSONObject

/**
 * Holds 38 captured values and replays them, in constructor order, as the leading arguments of
 * cuEditorCardLambda380 whenever this is invoked with a Composer and an Int.
 */
class NativeClientsUsersAppKtExternalSyntheticLambda74(
    @JvmField val `f$0`: JSONObject,
    @JvmField val `f$1`: String,
    @JvmField val `f$2`: Function1<String, Unit>,
    @JvmField val `f$3`: String,
    @JvmField val `f$4`: Function1<String, Unit>,
    @JvmField val `f$5`: String,
    @JvmField val `f$6`: Function1<String, Unit>,
    @JvmField val `f$7`: String,
    @JvmField val `f$8`: Function1<String, Unit>,
    @JvmField val `f$9`: String,
    @JvmField val `f$10`: Function1<String, Unit>,
    @JvmField val `f$11`: String,
    @JvmField val `f$12`: Function1<String, Unit>,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: Function1<Boolean, Unit>,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Function1<Boolean, Unit>,
    @JvmField val `f$17`: Boolean,
    @JvmField val `f$18`: Function1<Boolean, Unit>,
    @JvmField val `f$19`: String,
    @JvmField val `f$20`: Function1<String, Unit>,
    @JvmField val `f$21`: Function0<Unit>,
    @JvmField val `f$22`: String,
    @JvmField val `f$23`: Function1<String, Unit>,
    @JvmField val `f$24`: String,
    @JvmField val `f$25`: Function1<String, Unit>,
    @JvmField val `f$26`: String,
    @JvmField val `f$27`: Function1<String, Unit>,
    @JvmField val `f$28`: String,
    @JvmField val `f$29`: Function1<String, Unit>,
    @JvmField val `f$30`: String,
    @JvmField val `f$31`: Function1<String, Unit>,
    @JvmField val `f$32`: Function0<Unit>,
    @JvmField val `f$33`: Function0<Unit>,
    @JvmField val `f$34`: Function0<Unit>,
    @JvmField val `f$35`: Function0<Unit>,
    @JvmField val `f$36`: Function0<Unit>,
    @JvmField val `f$37`: Function0<Unit>
) : Function2<Composer, Int, Unit> {

    // The order must match cuEditorCardLambda380's parameters exactly. Neighbouring String and
    // Function1<String, Unit> slots share types, so a swap still compiles but wires a value to the
    // wrong callback.
    override fun invoke(obj: Composer, obj2: Int): Unit = cuEditorCardLambda380(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, obj, obj2)
}
