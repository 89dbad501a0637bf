package com.obdaro.language;

public final class Messages {

    // Вызывается один раз при старте программы; тексты сообщений заданы в коде
    public static void Load() {
    }

    private Messages() {
    }
}
