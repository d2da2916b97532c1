/*
 * Read-only int source, with an observable mutable implementation and a fixed constant one.
 */
package com.pelvaro.hdx.client.util;

public interface IntValue {

    int getAsInt();

    public static class ObservableIntValue implements IntValue
    {
        private volatile int value;
        private volatile ValueListener listener;
        
        @Override
        public int getAsInt()
        {
            return value;
        }

        /**
         * Notifies the listener on every call, even when the value is unchanged, passing new then
         * old value; the return value reports whether it changed. The listener is read once into a
         * local so a concurrent setListener cannot clear it between the check and the call.
         */
        public boolean setValue(int value)
        {
            int prevValue = this.value;
            this.value = value;
            ValueListener vl = this.listener;
            if (vl != null)
            {
                vl.onChanged(value, prevValue);
            }
            return value != prevValue;
        }

        public void setListener(ValueListener val)
        {
            this.listener = val;
        }

        public interface ValueListener
        {
            void onChanged(int newValue, int oldValue);
        }
    }

    static class ConstantIntValue implements IntValue {

        private final int value;
        
        public ConstantIntValue(int value) {
            this.value = value;
        }

        @Override
        public int getAsInt() {
            return value;
        }

    }

}
