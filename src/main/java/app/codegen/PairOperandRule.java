/*
 * Encodes an operation with up to five 4-bit register slots and two indexed constants in four
 * units. A register of width 2 takes two slots, so normalize adds a filler entry for its second
 * half before writeTo packs the slots and argString prints them. measureLength does the counting
 * and range checks. isCompatible accepts an operation only when measureLength succeeds, and
 * normalize relies on that having been checked.
 */
package app.codegen;

import java.util.BitSet;

import io.mutable.CodeBuffer;
import instruction.ExtendedOperation;
import instruction.Operation;
import instruction.OperationBase;
import operand.Operand;
import operand.OperandList;
import constant.ImmediateOperand;
import constant.RegisterOperand;
import types.OperandType;

public final class PairOperandRule extends OperationBase {
    public static final OperationBase INSTANCE = new PairOperandRule();

    private PairOperandRule() {
    }

    // Gives every two-slot operand an extra filler entry so each slot has its own element.
    private static OperandList normalize(OperandList operands) {
        // Example: v3 (width 1) and v6 (width 2) measure 3 slots, so the result is v3, v6, filler
        // v7. With no wide operands the count equals the size, and the list is returned unchanged.
        int paddedCount = measureLength(operands);
        int size = operands.size();
        if (paddedCount == size) {
            return operands;
        }

        OperandList normalized = new OperandList(paddedCount);
        // logicalIndex is the next free slot; it runs one ahead of i for each wide operand already
        // placed.
        int logicalIndex = 0;
        for (int i = 0; i < size; i++) {
            Operand op = operands.get(i);
            normalized.set(logicalIndex, op);
            if (op.getWidth() == 2) {
                normalized.set(logicalIndex + 1, Operand.make(op.getRegister() + 1, OperandType.FILLER));
                logicalIndex += 2;
            } else {
                logicalIndex += 1;
            }
        }
        normalized.setImmutable();
        return normalized;
    }

    // Total slot count of the operands, or -1 if there are too many or a register does not fit.
    private static int measureLength(OperandList operands) {
        int size = operands.size();
        // Five slots is the limit, so more than five operands can never fit, even at width 1; this
        // exits before the loop.
        if (size > 5) {
            return -1;
        }

        int totalLength = 0;
        for (int i = 0; i < size; i++) {
            Operand op = operands.get(i);
            int width = op.getWidth();
            totalLength += width;
            // Checks the highest register the operand touches: v15 at width 2 would reach v16 and
            // fail the 4-bit limit.
            if (!OperationBase.fitsInNibble(op.getRegister() + width - 1)) {
                return -1;
            }
        }
        // This check is needed beyond the count check, since three operands of width 2 pass the
        // first test but need six slots.
        if (totalLength > 5) {
            return -1;
        }
        return totalLength;
    }

    @Override
    public void writeTo(CodeBuffer buffer, Operation operation) {
        ExtendedOperation eop = (ExtendedOperation) operation;
        short vectorReg = (short) eop.getIndex(0);
        short pair = (short) eop.getIndex(1);
        OperandList operands = normalize(operation.getRegisters());
        final int size = operands.size();
        // Slots beyond the padded count are written as 0.
        int r0 = size > 0 ? operands.get(0).getRegister() : 0;
        int r1 = size > 1 ? operands.get(1).getRegister() : 0;
        int r2 = size > 2 ? operands.get(2).getRegister() : 0;
        int r3 = size > 3 ? operands.get(3).getRegister() : 0;
        int r4 = size > 4 ? operands.get(4).getRegister() : 0;
        // The fifth register shares the opcode unit's byte with the slot count, and the first four
        // registers fill one unit. The two indices take the remaining units.
        OperationBase.writeUnits(
                buffer,
                OperationBase.opcodeUnit(operation, OperationBase.makeByte(r4, size)),
                vectorReg,
                OperationBase.makeUnit(r0, r1, r2, r3),
                pair);
    }

    @Override
    public int codeSize() {
        return 4;
    }

    @Override
    public BitSet compatibleRegisters(Operation operation) {
        OperandList operands = operation.getRegisters();
        int n = operands.size();
        BitSet r = new BitSet(n);
        for (int i = 0; i < n; i++) {
            Operand op = operands.get(i);
            // Checks each operand on its own; the five-slot total is left to isCompatible.
            r.set(i, OperationBase.fitsInNibble(op.getRegister() + op.getWidth() - 1));
        }
        return r;
    }

    @Override
    public String argString(Operation operation) {
        OperandList normalized = normalize(operation.getRegisters());
        return OperationBase.registerListString(normalized) + ", " + operation.constantString();
    }

    @Override
    public String commentString(Operation operation, boolean labeled) {
        if (labeled) {
            return operation.constantComment();
        }
        return "";
    }

    @Override
    public boolean isCompatible(Operation operation) {
        if (!(operation instanceof ExtendedOperation)) {
            return false;
        }
        ExtendedOperation eop = (ExtendedOperation) operation;
        // Requires exactly two constants: the register constant and the immediate checked below.
        if (eop.getConstantCount() != 2) {
            return false;
        }
        int vectorValue = eop.getIndex(0);
        int pair = eop.getIndex(1);
        if (!OperationBase.fitsInShort(vectorValue) || !OperationBase.fitsInShort(pair)) {
            return false;
        }
        if (!(eop.getConstant(0) instanceof RegisterOperand)) {
            return false;
        }
        if (!(eop.getConstant(1) instanceof ImmediateOperand)) {
            return false;
        }
        return measureLength(eop.getRegisters()) >= 0;
    }
}
