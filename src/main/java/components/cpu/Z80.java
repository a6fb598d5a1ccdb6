package components.cpu;

/**
 * a Z80 microprocessor core: the main and CB instruction sets, with the C, N, H and Z flags
 */
public abstract class Z80 extends CPU {
	/**
	 * carry flag
	 */
	private static final int FLAG_C = 0x01;

	/**
	 * add/subtract flag
	 */
	private static final int FLAG_N = 0x02;

	/**
	 * half carry flag
	 */
	private static final int FLAG_H = 0x10;

	/**
	 * zero flag
	 */
	private static final int FLAG_Z = 0x40;

	/**
	 * t-states per opcode. 0xcb is charged through CYCLES_CB, and a conditional branch that is
	 * taken charges its extra t-states itself
	 */
	protected static final int[] CYCLES = {
		4, 10, 7, 6, 4, 4, 7, 4, 4, 11, 7, 6, 4, 4, 7, 4,
		8, 10, 7, 6, 4, 4, 7, 4, 12, 11, 7, 6, 4, 4, 7, 4,
		7, 10, 16, 6, 4, 4, 7, 4, 7, 11, 16, 6, 4, 4, 7, 4,
		7, 10, 13, 6, 11, 11, 10, 4, 7, 11, 13, 6, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		7, 7, 7, 7, 7, 7, 4, 7, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		4, 4, 4, 4, 4, 4, 7, 4, 4, 4, 4, 4, 4, 4, 7, 4,
		5, 10, 10, 10, 10, 11, 7, 11, 5, 10, 10, 0, 10, 17, 7, 11,
		5, 10, 10, 11, 10, 11, 7, 11, 5, 4, 10, 11, 10, 4, 7, 11,
		5, 10, 10, 19, 10, 11, 7, 11, 5, 4, 10, 4, 10, 4, 7, 11,
		5, 10, 10, 4, 10, 11, 7, 11, 5, 6, 10, 4, 10, 4, 7, 11 };

	/**
	 * t-states per cb-prefixed opcode, the whole instruction
	 */
	protected static final int[] CYCLES_CB = new int[256];

	static {
		// (HL) is operand 6: BIT reads it in 12 t-states, the others read and write it in 15.
		for (int i = 0; i < 256; i++) {
			CYCLES_CB[i] = (i & 7) != 6 ? 8 : (i & 0xc0) == 0x40 ? 12 : 15;
		}
	}

	/**
	 * registers, A in the high byte of AF and the flags in its low byte
	 */
	protected int regAF, regBC, regDE, regHL;

	/**
	 * address of the next instruction, kept by the subclass
	 */
	protected int prevPC;

	/**
	 * create a new Z80 core
	 * 
	 * @param memoryMap
	 */
	public Z80(MemoryMap memoryMap) {
		super(memoryMap, CYCLES);
	}

	/**
	 * @return address of the next instruction, as kept after the last one
	 */
	public int getPrevPC() {
		return prevPC;
	}

	/**
	 * power-on state: PC at 0, AF and SP all ones, interrupts off
	 */
	public void reset() {
		regPC = prevPC = 0;
		regAF = regSP = 0xffff;
		setInterruptsEnabled(false);
	}

	/**
	 * DI and EI
	 */
	protected abstract void setInterruptsEnabled(boolean enabled);

	protected void executeInstruction(int opcode) {
		switch (opcode) {
		case 0x00:
			// NOP
			break;
		case 0x02:
			// LD (BC), A
			WRITE_BYTE(regBC, regAF >> 8);
			break;
		case 0x0a:
			// LD A, (BC)
			SET_REG(7, READ_BYTE(regBC));
			break;
		case 0x12:
			// LD (DE), A
			WRITE_BYTE(regDE, regAF >> 8);
			break;
		case 0x1a:
			// LD A, (DE)
			SET_REG(7, READ_BYTE(regDE));
			break;
		case 0x18:
			// JR e
			JR(true);
			break;
		case 0x2f:
			// CPL
			regAF = (regAF ^ 0xff00) | FLAG_H | FLAG_N;
			break;
		case 0x32:
			// LD (nn), A
			WRITE_BYTE(READ_WORD(), regAF >> 8);
			break;
		case 0x37:
			// SCF
			regAF = (regAF & 0xff00) | (regAF & FLAG_Z) | FLAG_C;
			break;
		case 0x3a:
			// LD A, (nn)
			SET_REG(7, READ_BYTE(READ_WORD()));
			break;
		case 0xc3:
			// JP nn
			regPC = READ_WORD();
			break;
		case 0xc9:
			RET();
			break;
		case 0xcb:
			opcode = READ_BYTE();
			cycleCount -= CYCLES_CB[opcode];
			executeInstructionCB(opcode);
			break;
		case 0xcd:
			// CALL nn
			CALL(true);
			break;
		case 0xe9:
			// JP (HL)
			regPC = regHL;
			break;
		case 0xf3:
			// DI
			setInterruptsEnabled(false);
			break;
		case 0xf9:
			// LD SP, HL
			regSP = regHL;
			break;
		case 0xfb:
			// EI
			setInterruptsEnabled(true);
			break;
		default:
			// The rest decode by field: bits 3-5 name the target register, ALU operation or
			// condition, bits 0-2 the source register, bits 4-5 a register pair.
			int r = (opcode >> 3) & 7;
			int p = (opcode >> 4) & 3;
			if ((opcode & 0xc0) == 0x40) {
				// LD r, r' (0x76, HALT, is the subclass's)
				SET_REG(r, REG(opcode & 7));
			} else if ((opcode & 0xc0) == 0x80) {
				ALU(r, REG(opcode & 7));
			} else if ((opcode & 0xc7) == 0xc6) {
				ALU(r, READ_BYTE());
			} else if ((opcode & 0xc7) == 0x04) {
				SET_REG(r, INC(REG(r)));
			} else if ((opcode & 0xc7) == 0x05) {
				SET_REG(r, DEC(REG(r)));
			} else if ((opcode & 0xc7) == 0x06) {
				// LD r, n
				SET_REG(r, READ_BYTE());
			} else if ((opcode & 0xcf) == 0x01) {
				// LD rr, nn
				SET_PAIR(p, READ_WORD());
			} else if ((opcode & 0xcf) == 0x03) {
				// INC rr
				SET_PAIR(p, (PAIR(p) + 1) & 0xffff);
			} else if ((opcode & 0xcf) == 0x0b) {
				// DEC rr
				SET_PAIR(p, (PAIR(p) - 1) & 0xffff);
			} else if ((opcode & 0xcf) == 0x09) {
				ADD_HL(PAIR(p));
			} else if ((opcode & 0xcf) == 0xc1) {
				// POP rr (AF is the subclass's)
				SET_PAIR(p, POP());
			} else if ((opcode & 0xcf) == 0xc5) {
				// PUSH rr
				PUSH(PAIR(p));
			} else if ((opcode & 0xc7) == 0xc7) {
				// RST: the vector is the opcode's bits 3-5
				PUSH(regPC);
				regPC = opcode & 0x38;
			} else if ((opcode & 0xe7) == 0x20) {
				// JR cc, e (NZ Z NC C)
				if (JR(CONDITION(r & 3))) cycleCount -= 5;
			} else if ((opcode & 0xc7) == 0xc0) {
				// RET cc
				if (CONDITION(r)) {
					cycleCount -= 6;
					RET();
				}
			} else if ((opcode & 0xc7) == 0xc2) {
				// JP cc, nn: the same t-states either way
				int address = READ_WORD();
				if (CONDITION(r)) regPC = address;
			} else if ((opcode & 0xc7) == 0xc4) {
				// CALL cc, nn
				if (CALL(CONDITION(r))) cycleCount -= 7;
			}
			break;
		}
	}

	protected void executeInstructionCB(int opcode) {
		int r = opcode & 7;
		int bit = 1 << ((opcode >> 3) & 7);
		int value = REG(r);
		switch (opcode >> 6) {
		case 0:
			SET_REG(r, SHIFT((opcode >> 3) & 7, value));
			break;
		case 1:
			// BIT b, r: Z is the inverse of the bit, C is kept
			regAF = (regAF & 0xff00) | (regAF & FLAG_C) | FLAG_H | ((value & bit) == 0 ? FLAG_Z : 0);
			break;
		case 2:
			// RES b, r
			SET_REG(r, value & ~bit);
			break;
		default:
			// SET b, r
			SET_REG(r, value | bit);
			break;
		}
	}

	/**
	 * push a word onto the stack
	 */
	protected final void PUSH(int value) {
		regSP = (regSP - 2) & 0xffff;
		WRITE_WORD(regSP, value);
	}

	/**
	 * pop a word off the stack
	 */
	protected final int POP() {
		int value = READ_WORD(regSP);
		regSP = (regSP + 2) & 0xffff;
		return value;
	}

	/**
	 * return to the address on the stack
	 */
	protected final void RET() {
		regPC = POP();
	}

	/**
	 * register by its 3-bit field: B C D E H L (HL) A
	 */
	private final int REG(int r) {
		switch (r) {
		case 0:
			return regBC >> 8;
		case 1:
			return regBC & 0xff;
		case 2:
			return regDE >> 8;
		case 3:
			return regDE & 0xff;
		case 4:
			return regHL >> 8;
		case 5:
			return regHL & 0xff;
		case 6:
			return READ_BYTE(regHL);
		default:
			return regAF >> 8;
		}
	}

	/**
	 * set a register by its 3-bit field, as in REG
	 */
	private final void SET_REG(int r, int value) {
		switch (r) {
		case 0:
			regBC = (value << 8) | (regBC & 0xff);
			break;
		case 1:
			regBC = (regBC & 0xff00) | value;
			break;
		case 2:
			regDE = (value << 8) | (regDE & 0xff);
			break;
		case 3:
			regDE = (regDE & 0xff00) | value;
			break;
		case 4:
			regHL = (value << 8) | (regHL & 0xff);
			break;
		case 5:
			regHL = (regHL & 0xff00) | value;
			break;
		case 6:
			WRITE_BYTE(regHL, value);
			break;
		default:
			regAF = (value << 8) | (regAF & 0xff);
			break;
		}
	}

	/**
	 * register pair by its 2-bit field: BC DE HL SP
	 */
	private final int PAIR(int p) {
		switch (p) {
		case 0:
			return regBC;
		case 1:
			return regDE;
		case 2:
			return regHL;
		default:
			return regSP;
		}
	}

	/**
	 * set a register pair by its 2-bit field, as in PAIR
	 */
	private final void SET_PAIR(int p, int value) {
		switch (p) {
		case 0:
			regBC = value;
			break;
		case 1:
			regDE = value;
			break;
		case 2:
			regHL = value;
			break;
		default:
			regSP = value;
			break;
		}
	}

	/**
	 * condition by its field: NZ Z NC C
	 */
	private final boolean CONDITION(int cc) {
		int flag = cc < 2 ? FLAG_Z : FLAG_C;
		return ((regAF & flag) != 0) == ((cc & 1) != 0);
	}

	/**
	 * relative jump, which reads its offset even when not taken
	 */
	private final boolean JR(boolean taken) {
		int offset = (byte) READ_BYTE();
		if (taken) regPC = (regPC + offset) & 0xffff;
		return taken;
	}

	/**
	 * call, which reads its address even when not taken
	 */
	private final boolean CALL(boolean taken) {
		int address = READ_WORD();
		if (taken) {
			PUSH(regPC);
			regPC = address;
		}
		return taken;
	}

	/**
	 * ADD ADC SUB SBC AND XOR OR CP, by the operation's 3-bit field
	 */
	private final void ALU(int operation, int value) {
		int a = regAF >> 8;
		int result;
		int flags = 0;
		if (operation == 4) {
			result = a & value;
			flags = FLAG_H;
		} else if (operation == 5) {
			result = a ^ value;
		} else if (operation == 6) {
			result = a | value;
		} else {
			// ADC and SBC take the carry in; SUB, SBC and CP set N
			int carry = (operation & 1) != 0 && operation != 7 ? regAF & FLAG_C : 0;
			result = operation < 2 ? a + value + carry : a - value - carry;
			// bit 8 of the result is the carry or borrow out, and the XOR shows the one from bit 3
			flags = ((result >> 8) & FLAG_C) | ((a ^ value ^ result) & FLAG_H) | (operation < 2 ? 0 : FLAG_N);
		}
		result &= 0xff;
		flags |= result == 0 ? FLAG_Z : 0;
		regAF = ((operation == 7 ? a : result) << 8) | flags;
	}

	/**
	 * increment a byte, keeping C
	 */
	private final int INC(int value) {
		value = (value + 1) & 0xff;
		regAF = (regAF & 0xff00) | (regAF & FLAG_C) | (value == 0 ? FLAG_Z : 0) | ((value & 0x0f) == 0 ? FLAG_H : 0);
		return value;
	}

	/**
	 * decrement a byte, keeping C
	 */
	private final int DEC(int value) {
		value = (value - 1) & 0xff;
		regAF = (regAF & 0xff00) | (regAF & FLAG_C) | FLAG_N | (value == 0 ? FLAG_Z : 0) | ((value & 0x0f) == 0x0f ? FLAG_H : 0);
		return value;
	}

	/**
	 * ADD HL, rr: H and C from bits 11 and 15, Z kept
	 */
	private final void ADD_HL(int value) {
		int result = regHL + value;
		regAF = (regAF & (0xff00 | FLAG_Z)) | ((regHL ^ value ^ result) & 0x1000) >> 8 | result >> 16;
		regHL = result & 0xffff;
	}

	/**
	 * RLC RRC RL RR SLA SRA SLL SRL, by the operation's 3-bit field
	 */
	private final int SHIFT(int operation, int value) {
		// left shifts carry out bit 7, right shifts bit 0
		int carry = (operation & 1) == 0 ? value >> 7 : value & 1;
		int result;
		switch (operation) {
		case 0:
			result = value << 1 | carry;
			break;
		case 1:
			result = value >> 1 | carry << 7;
			break;
		case 2:
			result = value << 1 | (regAF & FLAG_C);
			break;
		case 3:
			result = value >> 1 | (regAF & FLAG_C) << 7;
			break;
		case 4:
			result = value << 1;
			break;
		case 5:
			result = value >> 1 | (value & 0x80);
			break;
		case 6:
			result = value << 1 | 1;
			break;
		default:
			result = value >> 1;
			break;
		}
		result &= 0xff;
		regAF = (regAF & 0xff00) | carry | (result == 0 ? FLAG_Z : 0);
		return result;
	}
}
