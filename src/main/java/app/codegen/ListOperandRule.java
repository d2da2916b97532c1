/*
 * Encodes an operation whose registers form one contiguous range, together with two indexed
 * constants, as a fixed four-unit instruction. isCompatible decides whether an operation fits this
 * layout. writeTo and argString assume those checks passed: they cast to ExtendedOperation and
 * read the first register as the base of the range.
 */
package app.codegen;

import io.mutable.CodeBuffer;
import instruction.ExtendedOperation;
import instruction.Operation;
import instruction.OperationBase;
import operand.OperandList;
import constant.ImmediateOperand;
import constant.RegisterOperand;

public final class ListOperandRule extends OperationBase {
    /**
     * A shared instance that holds no state; the private constructor keeps it the only one.
     */
    public static final OperationBase INSTANCE = new ListOperandRule();

    private ListOperandRule() {
    }

    @Override
    public void writeTo(CodeBuffer buffer, Operation operation) {
        ExtendedOperation eop = (ExtendedOperation) operation;
        short vectorReg = (short) eop.getIndex(0);
        short pair = (short) eop.getIndex(1);
        OperandList operands = operation.getRegisters();
        // isCompatible accepts an empty register list, so in that case the base falls back to
        // register 0 instead of reading index 0.
        int base = operands.size() > 0 ? operands.get(0).getRegister() : 0;
        // Writes the opcode unit built with the list's word count, then the first index, the base
        // register and the second index: four values, matching codeSize. isCompatible checked that
        // both indices fit in a short, so the narrowing casts above lose nothing.
        OperationBase.writeUnits(
                buffer,
                OperationBase.opcodeUnit(operation, operands.getWordCount()),
                vectorReg,
                (short) base,
                pair);
    }

    @Override
    public int codeSize() {
        return 4;
    }

    @Override
    public String argString(Operation operation) {
        return OperationBase.registerRangeString(operation.getRegisters()) + ", " + operation.constantString();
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

        OperandList operands = eop.getRegisters();
        final int size = operands.size();
        // An empty list needs no range checks, so it is accepted at once and encodes with base 0.
        if (size == 0) {
            return true;
        }

        if (!OperationBase.fitsInByte(operands.getWordCount())) {
            return false;
        }
        if (!OperationBase.fitsInShort(size) || !OperationBase.fitsInShort(operands.get(0).getRegister())) {
            return false;
        }
        // Only a run of consecutive registers can be described by a base and a count, e.g. v4, v5,
        // v6 but not v4, v6.
        return OperationBase.isSequential(operands);
    }
}
