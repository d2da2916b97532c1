/*
 * Renames registers from an index table where -1 means unmapped. mapRange records one
 * source-to-target pair and grows the table as needed, while remap looks up each register and
 * throws when no target was set.
 */
package registermap;

import com.android.dx.rop.code.RegisterSpec;
import com.android.dx.util.IntList;

public class RegisterRemapper extends InstructionRemapper {
    private final IntList mapping;
    private int maxRegister;

    /**
     * The argument only sets the initial capacity of the table; maxRegister starts at zero.
     */
    public RegisterRemapper(int maxRegister) {
        this.mapping = new IntList(maxRegister);
    }

    @Override
    public int getMaxRegister() {
        return maxRegister;
    }

    @Override
    public RegisterSpec remap(RegisterSpec config) {
        if (config == null) {
            return null;
        }
        // Stays -1 when the register lies past the end of the table, so that case and an unmapped
        // entry both reach the throw below.
        int index = -1;
        try{
            index= mapping.get(config.getReg());

        }catch (IndexOutOfBoundsException ignored){}
        if (index < 0) {
            throw new RuntimeException("no mapping specified for register");
        }
        return config.withReg(index);
    }

    public void mapRange(int fromIndex, int toIndex, int count) {
        if (fromIndex >= mapping.size()) {
            // Pads the table with -1 until fromIndex is a valid index; for example size 2 and
            // fromIndex 4 add three entries, giving size 5.
            for (int i = fromIndex - mapping.size(); i >= 0; i--) {
                mapping.add(-1);
            }
        }
        mapping.set(fromIndex, toIndex);
        // For example toIndex 3 and count 2 raise maxRegister to at least 5, the exclusive upper
        // bound that getMaxRegister reports.
        if (maxRegister < toIndex + count) {
            maxRegister = toIndex + count;
        }
    }
}
