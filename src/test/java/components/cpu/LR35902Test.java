package components.cpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import components.OutputListener;

/**
 * Drives the LR35902 over a memory map that, like GBTester's, hands 0xFF00 and up to the CPU.
 */
public class LR35902Test {

	private final int[] ram = new int[0x10000];

	private final LR35902 cpu = new LR35902(new MemoryMap() {
		public int readByte(int location) {
			return location >= 0xff00 ? cpu.readByte(location) : ram[location];
		}

		public void writeByte(int location, int value) {
			if (location >= 0xff00) cpu.writeByte(location, value);
			else ram[location] = value;
		}

		public int getMemoryLength() {
			return 0x10000;
		}
	}, new int[256]);

	/** resets, loads the program at 0x100 with SP at 0xFFFE and runs it until PC leaves it; returns the cycles */
	private int run(int... program) {
		load(program);
		int cycles = 0;
		while (cpu.getPC() >= 0x100 && cpu.getPC() < 0x100 + program.length)
			cycles += cpu.execute(0);
		return cycles;
	}

	private void load(int... program) {
		cpu.reset();
		for (int i = 0; i < program.length; i++)
			ram[0x100 + i] = program[i];
		cpu.setRegValue(5, 0x100);
		cpu.setRegValue(4, 0xfffe);
	}

	/** AF, flags packed as Z N H C, after running the program */
	private int af(int... program) {
		run(program);
		return cpu.getRegisterValue(3);
	}

	@Test
	public void executesCodeAndLocksOnIllegalOpcode() {
		// LD HL,C000; LD A,12; ADD A,34; LD (HL),A; INC HL; DEC HL; LD B,(HL); RST 28
		assertEquals(12 + 8 + 8 + 8 + 8 + 8 + 8 + 16, run(0x21, 0x00, 0xc0, 0x3e, 0x12, 0xc6, 0x34, 0x77, 0x23, 0x2b, 0x46, 0xef));
		assertEquals(0x28, cpu.getPC());
		assertEquals(0x46, ram[0xc000]);
		assertEquals(0x4600, cpu.getRegisterValue(0));
		assertEquals(0x4600, cpu.getRegisterValue(3));
		// NOP; OUT (n),A is not an LR35902 instruction
		PrintStream console = System.err;
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		System.setErr(new PrintStream(message));
		try {
			load(0x00, 0xd3);
			cpu.execute(100);
			cpu.execute(100);
		} finally {
			System.setErr(console);
		}
		assertEquals(0x101, cpu.getPC());
		assertEquals("Illegal instruction d3 at 101", message.toString().trim());
	}

	@Test
	public void listenersSeePortValueAndOffset() {
		final List<String> seen = new ArrayList<String>();
		OutputListener listener = new OutputListener() {
			public void outputAvailable(int id, int data, int cycles) {
				seen.add(Integer.toHexString(id) + "," + data + "," + cycles);
			}
		};
		cpu.addOutputListener(listener);
		// LD A,42; LDH (01),A; LDH A,(02); STOP
		load(0x3e, 0x42, 0xe0, 0x01, 0xf0, 0x02, 0x10);
		// STOP ends the batch
		assertEquals(36, cpu.execute(40));
		assertEquals(Arrays.asList("1,66,16", "2,-1,28", "77,0,36"), seen);
		cpu.removeOutputListener(listener);
		run(0x3e, 0x42, 0xe0, 0x01);
		assertEquals(3, seen.size());
	}

	@Test
	public void interruptsByPriorityAndHalt() {
		ram[0x40] = 0xd9; // RETI
		// LD A,05; LDH (FF),A; EI
		run(0x3e, 0x05, 0xe0, 0xff, 0xfb);
		cpu.setInterruptLine(LR35902.INT_TIMER | LR35902.INT_VBLANK, true);
		// vblank first, whose RETI comes back with interrupts on; then the timer
		assertEquals(20 + 16, cpu.execute(0));
		assertEquals(0x105, cpu.getPC());
		cpu.execute(0);
		assertEquals(0x51, cpu.getPC());
		assertFalse(cpu.isInterruptsEnabled());

		// EI; HALT waits, then a write to 0xFF0F wakes it and the interrupt returns past HALT
		run(0x3e, 0x01, 0xe0, 0xff, 0xfb);
		ram[0x105] = 0x76;
		cpu.execute(100);
		assertEquals(0x105, cpu.getPC());
		cpu.writeByte(0xff0f, LR35902.INT_VBLANK);
		cpu.execute(0);
		assertEquals(0x106, cpu.getPC());

		// interrupts off and one pending: the INC A after HALT runs twice, or once without the bug
		for (int bug = 0; bug < 2; bug++) {
			run(0x3e, 0x01, 0xe0, 0xff, 0xe0, 0x0f, 0xaf);
			cpu.setEmulateHaltNoImeBug(bug == 1);
			ram[0x107] = 0x76;
			ram[0x108] = 0x3c;
			cpu.execute(0);
			cpu.execute(0);
			cpu.execute(0);
			assertEquals(bug + 1, cpu.getRegisterValue(3) >> 8);
		}
	}

	@Test
	public void resetAndInspection() {
		run(0x01, 0xff, 0x12, 0xc5, 0xf1); // LD BC,12FF; PUSH BC; POP AF
		cpu.reset();
		assertEquals(0, cpu.getPC());
		assertEquals(0, cpu.getSP());
		assertEquals(0, cpu.getRegisterValue(3));
		assertEquals(0xe0, cpu.readByte(0xff0f));
		// unused read-only ports read 0xFF up to the last cell of each range
		cpu.writeByte(0xff7f, 0);
		assertEquals(0xff, cpu.readByte(0xff0e));
		assertEquals(0xff, cpu.readByte(0xff7f));
		cpu.setRegValue(3, 0x1280);
		assertTrue(cpu.isFlagSet(3));
		assertFalse(cpu.isFlagSet(0));
		assertEquals("Z", cpu.getFlagNames()[3]);
		// a listener that syncs ends the batch; one that reduces the count charges more
		load(0xe0, 0x01, 0xe0, 0x02);
		cpu.addOutputListener(new OutputListener() {
			public void outputAvailable(int id, int data, int cycles) {
				if (id == 1) cpu.sync();
				else cpu.reduceCycleCount(100);
			}
		});
		assertEquals(12, cpu.execute(1000));
		assertEquals(112, cpu.execute(0));
	}

	@Test
	public void aluFlags() {
		assertEquals(0x1020, af(0x3e, 0x0f, 0xc6, 0x01)); // ADD: half carry
		assertEquals(0x0090, af(0x3e, 0xf0, 0xc6, 0x10)); // ADD: zero and carry
		assertEquals(0x00b0, af(0x37, 0x3e, 0xff, 0xce, 0x00)); // ADC takes the carry in
		assertEquals(0x0f60, af(0x3e, 0x10, 0xd6, 0x01)); // SUB: half borrow
		assertEquals(0xff70, af(0x37, 0x3e, 0x00, 0xde, 0x00)); // SBC takes the carry in
		assertEquals(0x00a0, af(0x3e, 0x0f, 0xe6, 0xf0)); // AND sets H
		assertEquals(0x0080, af(0x37, 0x3e, 0x0f, 0xee, 0x0f)); // XOR clears C
		assertEquals(0x8100, af(0x3e, 0x01, 0xf6, 0x80)); // OR
		assertEquals(0x0570, af(0x3e, 0x05, 0xfe, 0x06)); // CP leaves A
		assertEquals(0x1030, af(0x37, 0x3e, 0x0f, 0x3c)); // INC keeps C
		assertEquals(0x0f70, af(0x37, 0x3e, 0x10, 0x3d)); // DEC keeps C
		assertEquals(0x0000, af(0x37, 0x3f)); // CCF
		assertEquals(0xf060, af(0x3e, 0x0f, 0x2f)); // CPL
	}

	@Test
	public void sixteenBitArithmetic() {
		// XOR A; LD HL,FFFF; LD DE,0001; ADD HL,DE: H and C set, Z kept
		assertEquals(4 + 12 + 12 + 8, run(0xaf, 0x21, 0xff, 0xff, 0x11, 0x01, 0x00, 0x19));
		assertEquals(0, cpu.getRegisterValue(2));
		assertEquals(0x00b0, cpu.getRegisterValue(3));
		// LD SP,0010; ADD SP,-1: carry out of bit 7 only
		run(0x31, 0x10, 0x00, 0xe8, 0xff);
		assertEquals(0x000f, cpu.getSP());
		assertEquals(0x0010, cpu.getRegisterValue(3));
		// LD SP,FFF8; LD HL,SP-8
		run(0x31, 0xf8, 0xff, 0xf8, 0xf8);
		assertEquals(0xfff0, cpu.getRegisterValue(2));
		assertEquals(0x0030, cpu.getRegisterValue(3));
		// LD BC,12FF; PUSH BC; POP AF drops the low nibble
		assertEquals(12 + 16 + 12, run(0x01, 0xff, 0x12, 0xc5, 0xf1));
		assertEquals(0x12f0, cpu.getRegisterValue(3));
	}

	@Test
	public void daa() {
		assertEquals(0x0090, af(0x3e, 0x99, 0xc6, 0x01, 0x27)); // 99 + 01
		assertEquals(0x1940, af(0x3e, 0x47, 0xd6, 0x28, 0x27)); // 47 - 28
	}

	@Test
	public void cbInstructions() {
		// (HL) in high memory, where the CPU sees the write that takes the last 4 cycles
		cpu.writeByte(0xff90, 0x12);
		// LD B,85; RLC B; SCF; LD C,01; RR C
		assertEquals(0x0010, af(0x06, 0x85, 0xcb, 0x00, 0x37, 0x0e, 0x01, 0xcb, 0x19));
		assertEquals(0x0b80, cpu.getRegisterValue(0));
		// LD D,80; SLA D; LD E,81; SRA E
		assertEquals(0x0010, af(0x16, 0x80, 0xcb, 0x22, 0x1e, 0x81, 0xcb, 0x2b));
		assertEquals(0x00c0, cpu.getRegisterValue(1));
		assertEquals(0x0090, af(0x3e, 0x01, 0xcb, 0x3f)); // SRL A
		// LD H,01; RRC H; LD L,80; SCF; RL L
		assertEquals(0x0010, af(0x26, 0x01, 0xcb, 0x0c, 0x2e, 0x80, 0x37, 0xcb, 0x15));
		assertEquals(0x8001, cpu.getRegisterValue(2));
		// LD HL,FF90; SWAP (HL); SET 7,(HL); RES 0,(HL); LD A,F1; SWAP A; SCF; BIT 7,(HL)
		assertEquals(12 + 16 + 16 + 16 + 8 + 8 + 4 + 12, run(0x21, 0x90, 0xff, 0xcb, 0x36, 0xcb, 0xfe, 0xcb, 0x86, 0x3e, 0xf1, 0xcb, 0x37, 0x37, 0xcb, 0x7e));
		assertEquals(0xa0, cpu.readByte(0xff90));
		assertEquals(0x1f30, cpu.getRegisterValue(3));
		// LD B,00; SWAP B; BIT 0,B
		assertEquals(0x00a0, af(0x06, 0x00, 0xcb, 0x30, 0xcb, 0x40));
	}

	@Test
	public void conditionalBranches() {
		// XOR A; JR NZ; JP NZ; CALL NZ; RET NZ; CALL Z,0120; (0120: RET Z); JP Z,0111; NOP; JR Z,-2
		load(0xaf, 0x20, 0x7f, 0xc2, 0, 0, 0xc4, 0, 0, 0xc0, 0xcc, 0x20, 0x01, 0xca, 0x11, 0x01, 0x00, 0x18, 0xfe);
		ram[0x111] = 0x28;
		ram[0x120] = 0xc8;
		int[] cycles = new int[9];
		for (int i = 0; i < cycles.length; i++)
			cycles[i] = cpu.execute(0);
		// taken branches charge the Z80 core's extra t-states
		assertEquals("[4, 8, 12, 12, 8, 19, 14, 12, 13]", Arrays.toString(cycles));
		assertEquals(0x111, cpu.getPC());
		assertEquals(0xfffe, cpu.getSP());
	}

	@Test
	public void loadsThroughHlAndHighMemory() {
		// LD HL,C000; LD A,55; LD (HL+),A; LD (HL-),A; LD A,(HL-); LDH (85),A; LD C,86; LD (C),A
		run(0x21, 0x00, 0xc0, 0x3e, 0x55, 0x22, 0x32, 0x3a, 0xe0, 0x85, 0x0e, 0x86, 0xe2);
		assertEquals(0x55, ram[0xc000]);
		assertEquals(0x55, ram[0xc001]);
		assertEquals(0xbfff, cpu.getRegisterValue(2));
		assertEquals(0x55, cpu.readByte(0xff85));
		assertEquals(0x55, cpu.readByte(0xff86));
		// LD (C123),A; LD A,(HL+) reads back 0; LD A,(C123)
		run(0x3e, 0x77, 0xea, 0x23, 0xc1, 0x21, 0x00, 0xd0, 0x2a, 0xfa, 0x23, 0xc1);
		assertEquals(0x7700, cpu.getRegisterValue(3));
		assertEquals(0xd001, cpu.getRegisterValue(2));
	}
}
