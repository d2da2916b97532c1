package com.pelvaro.client.Receiver.repository.storage;

/**
 * Boolean options, counters and long stamps, each with its own getter and setter.
 */
public interface SettingsStorage {
    void setOptionA(boolean value);

    int getCountA();

    int getCountB();

    void setOptionB(boolean value);

    void setOptionC(boolean value);

    boolean isOptionA();

    boolean isOptionB();

    void setOptionD(boolean value);

    /**
     * The only setter here that takes a string value.
     */
    void setChangePasswordDisposition(String value);

    void setOptionE(boolean value);

    boolean isOptionC();

    long getStampA();

    void setOptionF(boolean value);

    long getStampB();

    int getCountC();

    /**
     * Returns a boolean for the given value rather than storing it.
     */
    boolean checkOptionA(boolean value);

    boolean checkOptionB(boolean value);

    void setOptionG(boolean value);

    void setOptionH(boolean value);

    int getCountD();

    void setOptionI(boolean value);

    long getStampC();

    void setOptionJ(boolean value);

    boolean isOptionD();

    boolean isOptionE();

    void setOptionK(boolean value);

    void setOptionL(boolean value);

    void setCountA(int value);

    boolean isOptionF();

    boolean isOptionG();

    void setOptionM(boolean value);

    boolean isOptionH();

    void setOptionN(boolean value);

    boolean isOptionI();

    boolean isOptionJ();

    void setCountB(int value);

    boolean isOptionK();

    /**
     * Takes a long and returns a boolean, like the other check methods.
     */
    boolean checkStampA(long value);

    long getStampD();

    void setStampA(long value);

    void setOptionO(boolean value);

    boolean isOptionL();

    boolean isOptionM();

    void setOptionP(boolean value);

    void setCountC(int value);

    void setOptionQ(boolean value);

    long getStampE();

    void setCountD(int value);

    boolean isOptionN();

    boolean isOptionO();

    boolean isOptionP();

    void setCountE(int value);

    boolean isOptionQ();

    long getStampF();

    void setStampB(long value);

    void setCountF(int value);

    int getCountE();

    void setCountG(int value);

    boolean isOptionR();

    boolean isOptionS();

    void setOptionR(boolean value);

    boolean isOptionT();

    int getCountF();

    String getLabel();

    void setOptionS(boolean value);

    void setStampC(long value);

    int getCountG();

    void setOptionT(boolean value);

    void setCountH(int value);

    void setStampD(long value);

    /**
     * Named getters, unlike the lettered option methods around them.
     */
    boolean getDisableChannelMonitoringWarnings();

    void setOptionU(boolean value);

    boolean getAutoUsbRedirection();

    void setStampE(long value);

    int getCountH();
}
