/*
 * Couples a reader and an executor for host commands of type T. run first has the reader decode a
 * command from the header and stream, then passes it to the executor. Any exception the reader
 * throws propagates, and the executor is then never called.
 */
package com.pelvaro.client.module.vd.audio.commands

import com.pelvaro.client.module.wd.VirtualStream

class AudioHost2ClientCommandHandler<T> :
    AudioHost2ClientCommandExecutor<T> {
    val commandReader: IAudioHost2ClientCommandReader<T>

    constructor(
        commandReader: IAudioHost2ClientCommandReader<T>,
        commandExecutor: AudioHost2ClientCommandExecutor.IAudioHost2ClientCommandExecutor<T>
    ) : super(commandExecutor) {
        this.commandReader = commandReader
    }

    fun run(commandHeader: AudioCommandHeader, vStream: VirtualStream) {
        val command = commandReader.read(commandHeader, vStream)
        commandExecutor.execute(command)
    }

    interface IAudioHost2ClientCommandReader<T> {
        @Throws(Exception::class)
        fun read(commandHeader: AudioCommandHeader?, vStream: VirtualStream?): T
    }
}
