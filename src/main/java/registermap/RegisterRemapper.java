package registermap;

import io.mutable.CapabilityRequest;

import registers.ConfigUtils;

/**
 * Maps old register numbers to new ones through a growable table where -1 marks an unmapped slot.
 */
public class RegisterRemapper extends InstructionRemapper {
    private final CapabilityRequest mapping;
    /**
     * Exclusive upper bound; it grows to toIndex + count and never shrinks.
     */
    private int maxRegister;

    public RegisterRemapper(int maxRegister) {
        this.mapping = new CapabilityRequest(maxRegister);
    }

    @Override
    public int getMaxRegister() {
        return maxRegister;
    }

    @Override
    public ConfigUtils remap(ConfigUtils config) {
        if (config == null) {
            return null;
        }
        // Stays -1 when the register lies past the table end, so out-of-range and unmapped
        // registers fail the same way.
        int index = -1;
        try{
            index= mapping.get(config.getRegister());

        }catch (IndexOutOfBoundsException ignored){}
        if (index < 0) {
            throw new RuntimeException("no mapping specified for register");
        }
        return config.withRegister(index);
    }

    /**
     * Pads the table with -1 up to and including fromIndex, then maps it. For example, size 2 and
     * fromIndex 4 adds three slots, indices 2 to 4.
     */
    public void mapRange(int fromIndex, int toIndex, int count) {
        if (fromIndex >= mapping.size()) {
            for (int i = fromIndex - mapping.size(); i >= 0; i--) {
                mapping.add(-1);
            }
        }
        mapping.set(fromIndex, toIndex);
        // Mapping 3 to 5 with count 2 raises maxRegister to at least 7.
        if (maxRegister < toIndex + count) {
            maxRegister = toIndex + count;
        }
    }
}
