package com.pelvaro.vpn.commandprocessor;

/** A pipeline stage with two successors; a command goes to the one whose outport it names. */
public abstract class DualOutputPushStage extends SingleOutputPushStage {
    private volatile PushStage next2;

    public void attach2(PushStage stage) {
        next2 = stage;
    }

    protected PushStage next2() {
        return next2;
    }
}
