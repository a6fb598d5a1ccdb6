package components.cpu;

import java.util.Arrays;

/**
 * an LR35902 microprocessor emulator built on top of the Z80 core
 */
public class LR35902 extends Z80 {
	/**
	 * default register names
	 */
	private static final String[] NAMES = { "BC", "DE", "HL", "AF", "SP", "PC" };

	/**
	 * default flag names
	 */
	private static final String[] FLAG_NAMES = { "C", "H", "N", "Z" };

	/**
	 * memory region is read-only, writes have no effect
	 */
	protected static final int MEMORY_FLAG_READ_ONLY = 1;

	/**
	 * a read of this region fires an output available event
	 */
	protected static final int MEMORY_FLAG_OVERRIDE_READ = 2;

	/**
	 * a write of this region fires an output available event
	 */
	protected static final int MEMORY_FLAG_OVERRIDE_WRITE = 4;

	/**
	 * vblank interrupt
	 */
	public static final int INT_VBLANK = 0x01;

	/**
	 * lcd stat interrupt
	 */
	public static final int INT_LCD_STAT = 0x02;

	/**
	 * timer interrupt
	 */
	public static final int INT_TIMER = 0x04;

	/**
	 * serial interrupt
	 */
	public static final int INT_SERIAL = 0x08;

	/**
	 * joypad interrupt
	 */
	public static final int INT_JOYPAD = 0x10;

	/**
	 * array containing all emulator memory
	 */
	private final int[] memory;

	/**
	 * array containing additional flags for each memory location
	 */
	private final int[] memoryFlags;

	/**
	 * interrupt master enable flag
	 */
	private boolean flagIME;

	/**
	 * flag set when the cpu is halted
	 */
	private boolean halted;

	/**
	 * flag set when the next memory write should take 4 cycles off the cycle count, used by the read-modify-write (HL)
	 * instructions
	 */
	private boolean reduceCyclesBeforeWrite;

	/**
	 * see comment on HALT instruction
	 */
	private boolean emulateHaltNoImeBug = true;

	/**
	 * see comment on HALT instruction
	 */
	private boolean skip;

	// adjust the inherited Z80 cycle tables to LR35902 timings
	static {
		// Z80 counts that are not multiples of 4 are rounded up, so 7 becomes 8 and 11 becomes 12.
		for (int i = 0; i < 256; i++) {
			// ADD HL, rr
			if ((i & 0xcf) == 0x09) {
				// Mask 0xcf picks 0x09, 0x19, 0x29 and 0x39.
				CYCLES[i] = 8;
			} else if (CYCLES[i] % 4 != 0) {
				// round up to a multiple of 4
				CYCLES[i] += 4 - CYCLES[i] % 4;
			}
			if (CYCLES_CB[i] % 4 != 0) {
				CYCLES_CB[i] += 4 - CYCLES_CB[i] % 4;
			}
		}

		// Set after the loop so rounding cannot change them.
		CYCLES[0xc3] = 16;
		CYCLES[0xc5] = 16;
		CYCLES[0xc7] = 16;
		CYCLES[0xc9] = 16;
		CYCLES[0xcd] = 24;
		CYCLES[0xcf] = 16;
		CYCLES[0xd5] = 16;
		CYCLES[0xd7] = 16;
		CYCLES[0xdf] = 16;
		CYCLES[0xe5] = 16;
		CYCLES[0xe7] = 16;
		CYCLES[0xef] = 16;
		CYCLES[0xf5] = 16;
		CYCLES[0xf7] = 16;
		CYCLES[0xff] = 16;

		// Opcodes redefined in executeInstruction get their own counts here.
		CYCLES[0x08] = 20;
		CYCLES[0x10] = 4;
		CYCLES[0x22] = 8;
		CYCLES[0x2a] = 8;
		CYCLES[0x32] = 8;
		CYCLES[0x3a] = 8;
		CYCLES[0xd9] = 16;
		CYCLES[0xe0] = 12;
		CYCLES[0xe2] = 8;
		CYCLES[0xe8] = 16;
		CYCLES[0xea] = 16;
		CYCLES[0xf0] = 12;
		CYCLES[0xf2] = 8;
		CYCLES[0xf8] = 12;
		CYCLES[0xfa] = 16;

		// the write cycle is taken off separately through reduceCyclesBeforeWrite
		CYCLES[0x34] -= 4;
		CYCLES[0x35] -= 4;

		// Must list the same CB opcodes that set reduceCyclesBeforeWrite in executeInstructionCB,
		// 0x36 included.
		CYCLES_CB[0x06] -= 4;
		CYCLES_CB[0x0e] -= 4;
		CYCLES_CB[0x16] -= 4;
		CYCLES_CB[0x1e] -= 4;
		CYCLES_CB[0x26] -= 4;
		CYCLES_CB[0x2e] -= 4;
		CYCLES_CB[0x36] -= 4;
		CYCLES_CB[0x3e] -= 4;
		CYCLES_CB[0x86] -= 4;
		CYCLES_CB[0x8e] -= 4;
		CYCLES_CB[0x96] -= 4;
		CYCLES_CB[0x9e] -= 4;
		CYCLES_CB[0xa6] -= 4;
		CYCLES_CB[0xae] -= 4;
		CYCLES_CB[0xb6] -= 4;
		CYCLES_CB[0xbe] -= 4;
		CYCLES_CB[0xc6] -= 4;
		CYCLES_CB[0xce] -= 4;
		CYCLES_CB[0xd6] -= 4;
		CYCLES_CB[0xde] -= 4;
		CYCLES_CB[0xe6] -= 4;
		CYCLES_CB[0xee] -= 4;
		CYCLES_CB[0xf6] -= 4;
		CYCLES_CB[0xfe] -= 4;
	}

	/**
	 * create new LR35902. some register values are set in reset()
	 * 
	 * @param mm
	 * @param mem
	 */
	public LR35902(MemoryMap mm, int[] mem) {
		super(mm);

		// Used directly, not copied. It needs at least 256 entries, since accesses are masked to
		// 0..255 and 0xff is read for interrupts.
		memory = mem;
		memoryFlags = new int[mem.length];

		// i/o registers notify observers on read and write
		setMemoryFlags(0x0000, 128, MEMORY_FLAG_OVERRIDE_READ | MEMORY_FLAG_OVERRIDE_WRITE);

		// read-only locations
		setMemoryFlags(0x0003, 1, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x0008, 7, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x0015, 1, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x001f, 1, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x0027, 9, MEMORY_FLAG_READ_ONLY);
		setMemoryFlags(0x0076, 10, MEMORY_FLAG_READ_ONLY);
	}

	/**
	 * sets a memory border with specified flags
	 * 
	 * @param start
	 * @param size
	 * @param flags
	 */
	private final void setMemoryFlags(int start, int size, int flags) {
		// Replaces rather than merges flags, so a later range wins. 0x03 ends up read-only with no
		// read or write notification.
		Arrays.fill(memoryFlags, start, start + size, flags);
	}

	public void setEmulateHaltNoImeBug(boolean emulateHaltNoImeBug) {
		this.emulateHaltNoImeBug = emulateHaltNoImeBug;
	}

	public void reset() {
		// Runs first so the values set below win.
		super.reset();

		/*
		 * ---Fix values for the internal memory---
		 */

		// interrupt flags
		memory[0x0f] = 0xE0;

		// read-only locations
		memory[0x0003] = 0xFF;
		// Stored straight into the array because writeByte drops writes to read-only cells.
		Arrays.fill(memory, 0x0008, 0x000f, 0xFF);
		memory[0x0015] = 0xFF;
		memory[0x001f] = 0xFF;
		Arrays.fill(memory, 0x0027, 0x0030, 0xFF);
		Arrays.fill(memory, 0x0076, 0x0080, 0xFF);

		// reset basic state
		flagIME = false;
		halted = false;
		reduceCyclesBeforeWrite = false;

		// reset internal registers
		regAF = 0;
		regSP = 0;
	}

	public final void reduceCycleCount(int n) {
		cycleCount -= n;
	}

	/**
	 * Moves spent cycles into cyclesToExecute. A zero or negative count is kept as is.
	 */
	public final void sync() {
		if (cycleCount > 0) {
			cyclesToExecute -= cycleCount;
			cycleCount = 0;
		}
	}

	/**
	 * Addresses are cut to their low byte, so 0xff44 and 0x0044 reach the same cell and the 0xff00
	 * | n forms land at n.
	 */
	public int readByte(int location) {
		location &= 0xff;

		// check for read overriding
		if ((memoryFlags[location] & MEMORY_FLAG_OVERRIDE_READ) != 0) {
			// notify others of the read, accounting for the access cycle
			cycleCount += 4;
			fireOutputAvailable(location & 0xff, -1);

			// remove the cycles added for the access
			cycleCount -= 4;
		}

		// get byte from memory array
		return memory[location];
	}

	/**
	 * The value is stored before observers are told, so they see the new byte. A read-only cell
	 * drops the value but still notifies if flagged. A pending 4-cycle reduction is used up by the
	 * first write, even a dropped one.
	 */
	public void writeByte(int location, int value) {
		location &= 0xff;

		// if the clock was reduced in anticipation of a write operation and it flagged, then we should reduce the cycles count to reflect this.
		if (reduceCyclesBeforeWrite) {
			cycleCount -= 4;
			reduceCyclesBeforeWrite = false;
		}

		// protect memory
		if ((memoryFlags[location] & MEMORY_FLAG_READ_ONLY) == 0) {
			memory[location] = value;
		}

		// fires output for internally handled ports
		if ((memoryFlags[location] & MEMORY_FLAG_OVERRIDE_WRITE) != 0) {
			// notify others of the output, accounting for the access cycle
			cycleCount += 4;
			fireOutputAvailable(location & 0xff, value);

			// remove the cycles added for the access
			cycleCount -= 4;
		}
	}

	public String[] getRegisterNames() {
		return NAMES;
	}

	/**
	 * Indexes follow NAMES. 6 and 7 also reach SP and PC, and any other index gives -1.
	 */
	public int getRegisterValue(int index) {
		switch (index) {
		case 0:
			return regBC;
		case 1:
			return regDE;
		case 2:
			return regHL;
		case 3:
			return getRegAF();
		case 4:
			return regSP;
		case 5:
			return regPC;
		case 6:
			return regSP;
		case 7:
			return regPC;
		default:
			return -1;
		}
	}

	/**
	 * Indexes as in getRegisterValue, and others are ignored.
	 */
	public void setRegValue(int index, int val) {
		switch (index) {
		case 0:
			regBC = val;
			break;
		case 1:
			regDE = val;
			break;
		case 2:
			regHL = val;
			break;
		case 3:
			setRegAF(val);
			break;
		case 4:
			regSP = val;
			break;
		case 5:
			regPC = val;
			break;
		case 6:
			regSP = val;
			break;
		case 7:
			regPC = val;
			break;
		}
	}

	public String[] getFlagNames() {
		return FLAG_NAMES;
	}

	/**
	 * Index follows FLAG_NAMES over the packed AF, so 0 tests C at bit 4 and 3 tests Z at bit 7.
	 */
	public boolean isFlagSet(int index) {
		return (getRegAF() & 1 << (index + 4)) != 0;
	}

	protected void executeInstruction(int instruction) {
		// Set by HALT. PC is moved back once, so the next fetch repeats a byte.
		if (skip) {
			regPC--;
			skip = false;
		}

		switch (instruction) {
		case 0x07:
			// RLCA
			regAF = (((regAF & 0x7f00) << 1) | ((regAF & 0x8000) >> 7) | (regAF >> 15));
			break;
		case 0x0f:
			// RRCA
			regAF = (((regAF & 0x0100) << 7) | ((regAF & 0xfe00) >> 1) | ((regAF >> 8) & 1));
			break;
		case 0x17:
			// RLA
			regAF = (((regAF & 0x7f00) << 1) | ((regAF & 1) << 8) | (regAF >> 15));
			break;
		case 0x1f:
			// RRA
			regAF = (((regAF & 0xfe00) >> 1) | (regAF & 1) << 15 | (regAF >> 8 & 1));
			break;
		case 0x08:
			// LD (nn),sp
			WRITE_WORD(READ_WORD(), regSP);
			break;
		case 0x10:
			fireOutputAvailable(0x77, 0);
			// STOP
			if (cycleCount > 0) {
				cyclesToExecute -= cycleCount;
				cycleCount = 0;
			}
			break;
		case 0x22:
			// LD (HL+), A
			WRITE_BYTE(regHL, regAF >> 8);
			regHL = (regHL + 1) & 0xffff;
			break;
		case 0x27:
			DAA();
			break;
		case 0x2a:
			// LD A, (HL+)
			regAF = (READ_BYTE(regHL++) << 8) | regAF & 0xff;
			break;
		case 0x32:
			// LD (HL-), A
			WRITE_BYTE(regHL--, regAF >> 8);
			break;
		case 0x3a:
			// LD A, (HL-)
			regAF = (READ_BYTE(regHL--) << 8) | regAF & 0xff;
			break;
		case 0x34:
		case 0x35:
			// Set before delegating so the core's write of the result takes the other 4 cycles
			// off.
			reduceCyclesBeforeWrite = true;
			super.executeInstruction(instruction);
			break;
		case 0x3F:
			// CCF
			regAF = (regAF & 0xff41) ^ 0x000001;
			break;
		// A pending interrupt is a bit set at both 0xff and 0x0f. With none, PC stays on HALT
		// until handleInterrupts steps it forward.
		case 0x76:
			// HALT
			if ((memory[0xff] & memory[0x0f] & 0x1f) == 0) {
				// no interrupt pending: stay on the halt instruction
				regPC--;
				// remove extra cycles
				if (cycleCount > 0) {
					// Keeps only what is left past whole HALT costs, so a count of 10 with a cost
					// of 4 becomes 2.
					cycleCount %= CYCLES[instruction];
				}

				halted = true;
			} else if (!flagIME) {
				// Chosen through setEmulateHaltNoImeBug. Without it, HALT falls through with 4
				// cycles taken off.
				if (emulateHaltNoImeBug) {
					// halt with interrupts disabled and one pending: the next instruction byte is read twice
					skip = true;
				} else {
					cycleCount -= 4;
				}
			}
			break;
		case 0xf0:
			// LDH A, (NN)
			regAF = (READ_BYTE(0xff00 | READ_BYTE()) << 8) | regAF & 0xff;
			break;
		case 0xf2:
			// LD A, (C)
			regAF = (READ_BYTE(0xff00 | regBC & 0xff) << 8) | regAF & 0xff;
			break;
		case 0xe0:
			// LDH(NN), A
			WRITE_BYTE(0xff00 | READ_BYTE(), regAF >> 8);
			break;
		case 0xe2:
			// LD (C), A
			WRITE_BYTE(0xff00 | regBC & 0xff, regAF >> 8);
			break;
		case 0xe8:
			// ADD SP, d
			regSP = ADD_TO_SP();
			break;
		case 0xf8:
			// LDHL SP, d
			regHL = ADD_TO_SP();
			break;
		case 0xf1:
			// POP AF
			setRegAF(POP());
			break;
		case 0xf5:
			// PUSH AF
			PUSH(getRegAF());
			break;
		case 0xea:
			// LD (nn), A
			super.executeInstruction(0x32);
			break;
		case 0XFA:
			// LD A, (nn)
			super.executeInstruction(0X3A);
			break;
		case 0xD9:
			// RETI
			setInterruptsEnabled(true);
			RET();
			break;
		// undefined codes
		case 0xfc:
		case 0xf4:
		case 0xed:
		case 0xec:
		case 0xe4:
		case 0xfd:
		case 0xdd:
		case 0xeb:
		case 0xdb:
		case 0xe3:
		case 0xd3:
			ILLEGAL_INSTRUCTION(instruction);
			break;
		default:
			super.executeInstruction(instruction);
			break;
		}

		// update prevPC for proper logging
		prevPC = regPC;
	}

	/**
	 * The core keeps Z80 flag positions in the low byte (C bit 0, N bit 1, H bit 4, Z bit 6). This
	 * packs them as Z bit 7, N bit 6, H bit 5, C bit 4 and drops the rest. Example: 0x0141 becomes
	 * 0x0190.
	 */
	private int getRegAF() {
		return (regAF & 0xff00) | ((regAF & 0x0050) << 1) | ((regAF & 1) << 4) | ((regAF & 2) << 5);
	}

	/**
	 * Inverse of getRegAF, and the low nibble of the given byte is dropped. Example: 0x01F0
	 * becomes 0x0153.
	 */
	private void setRegAF(int a) {
		regAF = (a & 0xff00) | ((a & 0xa0) >> 1) | ((a & 0x10) >> 4) | ((a & 0x40) >> 5);
	}

	protected void executeInstructionCB(int instruction) {
		switch (instruction) {
		case 0x06:
		case 0x0e:
		case 0x16:
		case 0x1e:
		case 0x26:
		case 0x2e:
		case 0x3e:
		case 0X86:
		case 0X8e:
		case 0X96:
		case 0X9e:
		case 0Xa6:
		case 0Xae:
		case 0Xb6:
		case 0Xbe:
		case 0Xc6:
		case 0Xce:
		case 0Xd6:
		case 0Xde:
		case 0Xe6:
		case 0Xee:
		case 0Xf6:
		case 0Xfe:
			// Same pairing as INC and DEC (HL): the flag is used up by the write back to (HL).
			reduceCyclesBeforeWrite = true;
			super.executeInstructionCB(instruction);
			break;
		case 0x30:
			regBC = SWAP_HIBYTE(regBC);
			break;
		case 0x31:
			regBC = SWAP_LOBYTE(regBC);
			break;
		case 0x32:
			regDE = SWAP_HIBYTE(regDE);
			break;
		case 0x33:
			regDE = SWAP_LOBYTE(regDE);
			break;
		case 0x34:
			regHL = SWAP_HIBYTE(regHL);
			break;
		case 0x35:
			regHL = SWAP_LOBYTE(regHL);
			break;
		case 0x36:
			reduceCyclesBeforeWrite = true;
			WRITE_BYTE(regHL, SWAP_LOBYTE(READ_BYTE(regHL)));
			break;
		// A zero A leaves just Z set, so AF becomes 0x0040.
		case 0x37:
			// SWAP A
			regAF = (regAF & 0xff00) == 0 ? 0x40 : ((regAF & 0x0f00) << 4) | ((regAF & 0xf000) >> 4);
			break;
		default:
			super.executeInstructionCB(instruction);
			break;
		}
	}

	private final void ILLEGAL_INSTRUCTION(int instruction) {
		// The halted check keeps repeated hits from printing again.
		if (!halted) {
			System.err.println("Illegal instruction " + Integer.toHexString(instruction) + " at " + Integer.toHexString(regPC - 1));
		}

		// "step" PC back to point to the illegal instruction
		regPC--;

		// now lock up the cpu forever
		setInterruptsEnabled(false);
		halted = true;
	}

	/**
	 * decimal adjust of the accumulator
	 */
	private final void DAA() {
		// Flags use the internal layout: N bit 1, H bit 4, C bit 0. Example: adding with A=0x9A
		// gives 0x9A+0x06+0x60 = 0x00 with C and Z set. The high test uses A as read before the
		// low adjustment.
		int a = (regAF >> 8);
		if ((regAF & 0x000002) != 0) {
			// subtract case (n = 1)
			if ((regAF & 0x000010) != 0) {
				regAF = (regAF - 0x000600) & 0xffff;
			}
			if ((regAF & 0x000001) != 0) {
				regAF = (regAF - 0x006000) & 0xffff | 1;
			}
		} else {
			// add case (n = 0)
			if ((regAF & 0x000010) != 0 || (a & 0x0f) > 9) {
				regAF = (regAF + 0x000600) & 0xffff;
			}
			if ((regAF & 0x000001) != 0 || a > 0x99) {
				regAF = (regAF + 0x006000) & 0xffff | 1;
			}
		}

		// set zero flag
		regAF = (regAF & 0xff03) | ((regAF >> 8) == 0 ? 64 : 0);
	}

	/**
	 * n is signed, -128..127. H and C are the carries out of bits 3 and 7, taken from the XOR of
	 * operands and sum, and Z and N end cleared. Example: SP=0x00FF, n=1 gives 0x0100 with H and C
	 * set.
	 */
	private final int ADD_TO_SP() {
		byte n = (byte) READ_BYTE();
		int value = regSP + n;

		regAF = (regAF & 0xff00) | (((regSP ^ n ^ value) & 0x100) != 0 ? 1 : 0) | (((regSP ^ n ^ value) & 0x010) != 0 ? 16 : 0);

		return value & 0xffff;
	}

	/**
	 * Swaps nibbles of the low byte only. Z alone is set when that byte is 0, otherwise all flags
	 * clear.
	 */
	private final int SWAP_LOBYTE(int value) {
		if ((value & 0x00ff) == 0) {
			regAF = (regAF & 0xff00) | 64;
			return value;
		} else {
			regAF = (regAF & 0xff00);
			return (value & 0xff00) | ((value & 0x000f) << 4) | ((value & 0x00f0) >> 4);
		}
	}

	/**
	 * Same as SWAP_LOBYTE for the high byte, and the low byte passes through.
	 */
	private final int SWAP_HIBYTE(int value) {
		if ((value & 0xff00) == 0) {
			regAF = (regAF & 0xff00) | 64;
			return value;
		} else {
			regAF = (regAF & 0xff00);
			return ((value & 0x0f00) << 4) | ((value & 0xf000) >> 4) | (value & 0x00ff);
		}
	}

	public boolean isInterruptsEnabled() {
		return flagIME;
	}

	protected void setInterruptsEnabled(boolean flagIME) {
		this.flagIME = flagIME;
	}

	public void setInterruptLine(int line, boolean state) {
		// Only raises request bits. Bits 5-7 stay set and line bits above 4 are ignored.
		memory[0x0f] |= 0xe0 | (line & 0x1f);
	}

	protected void handleInterrupts() {
		if (flagIME) {
			int interrupt = memory[0xff] & memory[0x0f] & 0x1f;

			if (interrupt == 0) {
				return;
			}

			// turn off halt if needed
			if (halted) {
				// Undoes the step back done by HALT, so the pushed return address is the
				// instruction after it.
				halted = false;
				regPC++;
			}

			// The lowest bit wins, so with vblank and timer both pending, vblank runs first and
			// timer stays requested.
			if ((interrupt & INT_VBLANK) != 0) {
				EXECUTE_INTERUPT(INT_VBLANK);
			} else if ((interrupt & INT_LCD_STAT) != 0) {
				EXECUTE_INTERUPT(INT_LCD_STAT);
			} else if ((interrupt & INT_TIMER) != 0) {
				EXECUTE_INTERUPT(INT_TIMER);
			} else if ((interrupt & INT_SERIAL) != 0) {
				EXECUTE_INTERUPT(INT_SERIAL);
			} else if ((interrupt & INT_JOYPAD) != 0) {
				EXECUTE_INTERUPT(INT_JOYPAD);
			}
		}
	}

	/**
	 * handles an interrupt triggering internal control bits. specifically, IF is reset and irq is lowered etc.
	 * 
	 * @param type
	 *            the interrupt type that is executing
	 */
	private final void EXECUTE_INTERUPT(int type) {
		// clear the interrupt's bit
		memory[0x0f] ^= type;

		// disable further interrupts
		setInterruptsEnabled(false);

		cycleCount -= 20;

		// push current pc and jump based on the interrupt type
		PUSH(regPC);
		// The vector is 0x40 plus 8 per bit position, so timer (bit 2) goes to 0x50.
		switch (type) {
		case INT_VBLANK:
			regPC = 0x40;
			break;
		case INT_LCD_STAT:
			regPC = 0x48;
			break;
		case INT_TIMER:
			regPC = 0x50;
			break;
		case INT_SERIAL:
			regPC = 0x58;
			break;
		case INT_JOYPAD:
			regPC = 0x60;
			break;
		}
	}
}
