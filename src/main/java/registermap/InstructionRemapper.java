package registermap;

import registers.ConfigUtils;
import registers.FrameSource;
import registers.TagLogger;

public abstract class InstructionRemapper {
    /**
     * Gets the maximum register.
     * @return The maximum register number (exclusive) to be used
     * after remapping.
     */
    public abstract int getMaxRegister();
    /**
     * Returns null for null input, per the shown subclass.
     */
    public abstract ConfigUtils remap(ConfigUtils insn);

    /**
     * Maps each entry by position into an immutable list, and hands back the input itself when
     * nothing changed.
     */
    public final TagLogger remapList(TagLogger list) {
        int size = list.size();
        TagLogger result = new TagLogger(size);
        for (int i = 0; i < size; i++) {
            ConfigUtils insn = list.get(i);
            ConfigUtils mappedInsn = remap(insn);
            result.set(i, mappedInsn);
        }
        result.setImmutable();
        // Returning the original lets callers compare by identity to detect no change.
        if (result.equals(list)) {
            result = list;
        }
        return result;
    }

    /**
     * Skips null slots; the result is sized by getMaxRegister, so remapped registers must stay
     * below it.
     */
    public final FrameSource remapBlock (FrameSource block) {
        FrameSource result;
        int size = block.getMaxSize();
        result = new FrameSource(getMaxRegister());

        for (int i = 0; i < size; i++) {
            ConfigUtils insn = block.get(i);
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
