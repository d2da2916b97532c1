/*
 * Generic base that forwards each command of type T to the executor given at construction; run
 * adds no logic of its own.
 */
package com.pelvaro.client.module.vd.audio.commands

open class AudioHost2ClientCommandExecutor<T> {
    val commandExecutor: IAudioHost2ClientCommandExecutor<T>

    interface IAudioHost2ClientCommandExecutor<T> {
        fun execute(cmd: T)
    }

    constructor(commandExecutor: IAudioHost2ClientCommandExecutor<T>) {
        this.commandExecutor = commandExecutor
    }

    fun run(cmd: T) {
        commandExecutor.execute(cmd)
    }
}
