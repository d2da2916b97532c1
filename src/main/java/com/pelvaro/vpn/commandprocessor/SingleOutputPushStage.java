package com.pelvaro.vpn.commandprocessor;

/** A pipeline stage with one successor, to which it pushes the commands it produces. */
public abstract class SingleOutputPushStage {
    private volatile PushStage next1;

    public void attach1(PushStage stage) {
        next1 = stage;
    }

    protected PushStage next1() {
        return next1;
    }
}
