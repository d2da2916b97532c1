/*
 * Lets a subclass define how single register specs are renamed, and applies that mapping to whole
 * lists and sets. Both helpers return their input object when the remapped result is equal to it,
 * so callers can tell by reference whether anything changed.
 */
package registermap;

import com.android.dx.rop.code.RegisterSpec;
import com.android.dx.rop.code.RegisterSpecList;
import com.android.dx.rop.code.RegisterSpecSet;

public abstract class InstructionRemapper {
    /**
     * Gets the maximum register.
     * @return The maximum register number (exclusive) to be used
     * after remapping.
     */
    public abstract int getMaxRegister();
    public abstract RegisterSpec remap(RegisterSpec insn);

    /**
     * Each entry is mapped in order into a new list of the same size; the result is made immutable
     * before the equality check.
     */
    public final RegisterSpecList remapList(RegisterSpecList list) {
        int size = list.size();
        RegisterSpecList result = new RegisterSpecList(size);
        for (int i = 0; i < size; i++) {
            RegisterSpec insn = list.get(i);
            RegisterSpec mappedInsn = remap(insn);
            result.set(i, mappedInsn);
        }
        result.setImmutable();
        if (result.equals(list)) {
            result = list;
        }
        return result;
    }

    /**
     * The result set is sized by getMaxRegister rather than the input size, so every remapped
     * register must fall below that bound; empty slots in the input are skipped.
     */
    public final RegisterSpecSet remapBlock (RegisterSpecSet block) {
        RegisterSpecSet result;
        int size = block.getMaxSize();
        result = new RegisterSpecSet(getMaxRegister());

        for (int i = 0; i < size; i++) {
            RegisterSpec insn = block.get(i);
            if (insn != null) {
                result.put(remap(insn));
            }
        }
        result.setImmutable();
        if (result.equals(block)) {
            result = block;
        }
        return result;
    }

}
