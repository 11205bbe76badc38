/*
 * Lists the remote buttons, each pairing an Android KeyEvent key code with the label shown for it.
 */
package com.taldemex.cabinet

import android.view.KeyEvent

/**
 * keyCode is the platform KEYCODE constant that gets sent, and title is display text only, partly
 * in Russian.
 */
enum class RemoteKey(val keyCode: Int, val title: String) {
    DpadCenter(KeyEvent.KEYCODE_DPAD_CENTER, "OK"),
    DpadUp(KeyEvent.KEYCODE_DPAD_UP, "Вверх"),
    DpadDown(KeyEvent.KEYCODE_DPAD_DOWN, "Вниз"),
    DpadLeft(KeyEvent.KEYCODE_DPAD_LEFT, "Влево"),
    DpadRight(KeyEvent.KEYCODE_DPAD_RIGHT, "Вправо"),
    Digit0(KeyEvent.KEYCODE_0, "0"),
    Digit1(KeyEvent.KEYCODE_1, "1"),
    Digit2(KeyEvent.KEYCODE_2, "2"),
    Digit3(KeyEvent.KEYCODE_3, "3"),
    Digit4(KeyEvent.KEYCODE_4, "4"),
    Digit5(KeyEvent.KEYCODE_5, "5"),
    Digit6(KeyEvent.KEYCODE_6, "6"),
    Digit7(KeyEvent.KEYCODE_7, "7"),
    Digit8(KeyEvent.KEYCODE_8, "8"),
    Digit9(KeyEvent.KEYCODE_9, "9"),
    Back(KeyEvent.KEYCODE_BACK, "Назад"),
    Home(KeyEvent.KEYCODE_HOME, "Домой"),
    /**
     * Power, TvPower, Sleep and Wakeup are separate entries, each with its own key code.
     */
    Power(KeyEvent.KEYCODE_POWER, "Питание"),
    TvPower(KeyEvent.KEYCODE_TV_POWER, "TV Power"),
    Sleep(KeyEvent.KEYCODE_SLEEP, "Sleep"),
    Wakeup(KeyEvent.KEYCODE_WAKEUP, "Wakeup"),
    VolumeUp(KeyEvent.KEYCODE_VOLUME_UP, "Громкость +"),
    VolumeDown(KeyEvent.KEYCODE_VOLUME_DOWN, "Громкость -"),
    /**
     * VolumeMute and Mute carry different key codes, and the Mute title marks it as the fallback
     * of the two.
     */
    VolumeMute(KeyEvent.KEYCODE_VOLUME_MUTE, "Mute"),
    Mute(KeyEvent.KEYCODE_MUTE, "Mute fallback"),
    ChannelUp(KeyEvent.KEYCODE_CHANNEL_UP, "Канал +"),
    ChannelDown(KeyEvent.KEYCODE_CHANNEL_DOWN, "Канал -"),
    MediaPlayPause(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "Play/Pause"),
    MediaPrevious(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "Предыдущий"),
    MediaRewind(KeyEvent.KEYCODE_MEDIA_REWIND, "Назад медиа"),
    MediaFastForward(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, "Вперед медиа"),
    MediaNext(KeyEvent.KEYCODE_MEDIA_NEXT, "Следующий"),
    AllApps(KeyEvent.KEYCODE_ALL_APPS, "Все приложения"),
    Info(KeyEvent.KEYCODE_INFO, "Инфо"),
    Guide(KeyEvent.KEYCODE_GUIDE, "Гид"),
    Menu(KeyEvent.KEYCODE_MENU, "Меню"),
    Settings(KeyEvent.KEYCODE_SETTINGS, "Настройки"),
    /**
     * VoiceAssist is the last entry; any code that relies on ordinal or entry order sees it last.
     */
    VoiceAssist(KeyEvent.KEYCODE_VOICE_ASSIST, "Голос"),
}
