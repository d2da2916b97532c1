/*
 * Encodes an operation that loads a 64-bit constant into one register: an opcode unit carrying the
 * register, followed by the long value. isCompatible admits only a ValueOperation with exactly one
 * register that fits in a byte and a LongValue constant. The other methods cast on the strength of
 * those checks.
 */
package app.codegen;

import java.util.BitSet;

import io.mutable.CodeBuffer;
import instruction.Operation;
import instruction.OperationBase;
import instruction.ValueOperation;
import operand.OperandList;
import constant.ConstantValue;
import constant.LongValue;

public final class LongOperandRule extends OperationBase {
    public static final OperationBase INSTANCE = new LongOperandRule();

    private LongOperandRule() {
    }

    @Override
    public void writeTo(CodeBuffer buffer, Operation operation) {
        OperandList operands = operation.getRegisters();
        long value = ((LongValue) ((ValueOperation) operation).getConstant()).getLong();
        // The register number travels inside the opcode unit, which is why isCompatible limits it
        // to a byte.
        OperationBase.writeWithLong(buffer, OperationBase.opcodeUnit(operation, operands.get(0).getRegister()), value);
    }

    @Override
    public int codeSize() {
        // One opcode unit plus the 64-bit value, which takes four 16-bit units.
        return 5;
    }

    @Override
    public BitSet compatibleRegisters(Operation operation) {
        OperandList operands = operation.getRegisters();
        BitSet r = new BitSet(1);
        // There is one bit for the single register, set when it fits in a byte: register 200
        // passes, register 300 does not.
        r.set(0, OperationBase.fitsInByte(operands.get(0).getRegister()));
        return r;
    }

    @Override
    public String argString(Operation operation) {
        OperandList operands = operation.getRegisters();
        ConstantValue constant = (ConstantValue) ((ValueOperation) operation).getConstant();
        return operands.get(0).registerString() + ", " + OperationBase.literalString(constant);
    }

    @Override
    public String commentString(Operation operation, boolean labeled) {
        // Passing 64 makes the comment show the constant at its full 64-bit width.
        return OperationBase.literalComment((ConstantValue) ((ValueOperation) operation).getConstant(), 64);
    }

    @Override
    public boolean isCompatible(Operation operation) {
        OperandList operands = operation.getRegisters();
        if (!(operation instanceof ValueOperation)) {
            return false;
        }
        if (operands.size() != 1) {
            return false;
        }
        if (!OperationBase.fitsInByte(operands.get(0).getRegister())) {
            return false;
        }
        return ((ValueOperation) operation).getConstant() instanceof LongValue;
    }
}
