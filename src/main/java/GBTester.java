/*
 * Runs a Game Boy ROM on the LR35902 emulator and acts as that CPU's memory map: ROM at
 * 0x0000–0x7FFF, 8 KB of working RAM at 0xC000–0xDFFF with its echo, and addresses from 0xFF00 up
 * passed to the CPU. main parses the flags and builds the tester, and the constructor runs the
 * whole emulation. readByte sets done when the CPU fetches a HALT opcode from ROM or fetches from
 * 0x38, and done ends the run. Writes to 0xFF80 print the byte as hex and writes to 0xFF81 print
 * it as a character.
 */
import components.cpu.LR35902;
import components.cpu.MemoryMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class GBTester implements MemoryMap {

	private static final String USAGE = "Usage: java -jar GBTester.jar [--printRegisters] [--printCycles] [--silent] [--timeout <seconds to emulate>] romfilepath";

	/**
	 * 2^22 cycles, so each batch in the main loop emulates one second.
	 */
	private static final int CYCLES_PER_SECOND = 4194304;

	/** Emulated LR35902 CPU. */
	private final LR35902 cpu = new LR35902(this, new int[256]);

	/** Working RAM. */
	private final int[] wram = new int[0x2000];

	/** Program ROM. */
	private final int[] rom;

	/** True if the test has finished and is waiting for the GBTester to exit. */
	private boolean done;

	private GBTester(File file, boolean printRegisters, boolean printCycles, boolean silent, int secondsToEmulate) throws Exception {
		long cyclesSinceMain = 0;
		rom = readROM(file);
		// 0x100 is the Game Boy cartridge entry address.
		cpu.setRegValue(7, 0x100);
		PrintStream consoleOut = System.out;
		// The sink drops all 0xFF80/0xFF81 output; the console stream is restored before registers
		// and cycles are printed.
		if (silent) System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) throws IOException {
			}
		}));
		if (printCycles) {
			// Runs up to main first so that framework start-up cycles are excluded from the count,
			// which only starts at the timed loop.
			int mainAddress = findAddressOfMain(getSymFile(file));
			if (mainAddress < 0) {
				// With no usable main address, single instructions run until interrupts are
				// enabled, up to 1,000,000 of them; execute(0) runs exactly one instruction
				// because its loop is do-while.
				for (int a = 0; a < 1000000; ++a) {
					if (!done && !cpu.isInterruptsEnabled()) {
						cpu.execute(0);
					} else break;
				}
				cyclesSinceMain -= 16;
			} else {
				for (int a = 0; a < 1000000; ++a) {
					if (!done && cpu.getPC() != mainAddress) {
						cpu.execute(0);
					} else break;
				}
			}
			// On failure the CPU is reset and the whole run is counted from the entry point.
			if (done || !cpu.isInterruptsEnabled()) {
				System.err.println("Failed to find main label. Cycles from initializing the framework won't be excluded.");
				done = false;
				cpu.reset();
				cpu.setRegValue(7, 0x100);
			}
		}
		// Stops early once done is set; the last instruction in a batch may overshoot the cycle
		// limit.
		for (int a = 0; !done && a < secondsToEmulate; ++a)
			cyclesSinceMain += cpu.execute(CYCLES_PER_SECOND);
		cyclesSinceMain -= 32;
		if (silent) System.setOut(consoleOut);
		if (printRegisters)
			for (int r = 0; r < cpu.getRegisterNames().length; ++r) System.out.println(String.format("%-6s: %04X", cpu.getRegisterNames()[r], cpu.getRegisterValue(r)));
		// Seconds are rounded to three decimals, e.g. 6291456 cycles gives 1.500.
		if (printCycles) System.out.println(String.format("Cycles: %d (~%.3f seconds)", cyclesSinceMain, (double) Math.round(cyclesSinceMain * 1000.0 / CYCLES_PER_SECOND) / 1000));
		if (!done) {
			System.err.println("GBTester timed out.");
			System.exit(1);
		}
	}

	private static int[] readROM(File file) throws IOException {
		FileInputStream fileIn = new FileInputStream(file);
		byte[] temp = new byte[(int) file.length()];
		// read may return fewer bytes than asked, so it loops until the buffer is full.
		for (int t = 0; t < temp.length;)
			t += fileIn.read(temp, t, temp.length - t);
		fileIn.close();
		int[] rom = new int[temp.length];
		for (int r = 0; r < temp.length; ++r)
			rom[r] = temp[r] & 0xFF;
		return rom;
	}

	/**
	 * Attempt to determine address for main by reading the symbol file.
	 */
	private int findAddressOfMain(File symFile) {
		// -1 means not found and tells the constructor to fall back.
		int mainAddress = -1;
		int defaultPaletteAddress = -1;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(symFile));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				try {
					// Record the addresses of the _defaultPalette and main labels.
					if (line.endsWith("_defaultPalette")) defaultPaletteAddress = Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf(' ')), 16);
					// The hex text between ':' and the first space is the address, e.g. "00:0150
					// main" gives 0x150.
					if (line.endsWith(" main")) mainAddress = Integer.parseInt(line.substring(line.indexOf(':') + 1, line.indexOf(' ')), 16);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		// The word stored just before _defaultPalette must point at main.
		if (defaultPaletteAddress >= 2) {
			// The word is little-endian, e.g. bytes 0x50 then 0x01 give 0x0150.
			if ((rom[defaultPaletteAddress - 1] << 8 | rom[defaultPaletteAddress - 2]) != mainAddress) mainAddress = -1;
		}
		return mainAddress;
	}

	private static File getSymFile(File romFile) {
		int lastDot = romFile.getPath().lastIndexOf('.');
		// Swaps the extension, e.g. "test.gb" becomes "test.sym".
		if (lastDot > 0) return new File(romFile.getPath().substring(0, lastDot) + ".sym");
		return new File(romFile.getPath() + ".sym");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println(USAGE);
			System.exit(1);
		}
		String romPath = null;
		boolean printRegisters = false;
		boolean printCycles = false;
		boolean silent = false;
		int secondsToEmulate = 120;
		for (int a = 0; a < args.length; ++a) {
			String arg = args[a];
			if ("--printRegisters".equals(arg)) {
				printRegisters = true;
				continue;
			}
			if ("--printCycles".equals(arg)) {
				printCycles = true;
				continue;
			}
			if ("--silent".equals(arg)) {
				silent = true;
				continue;
			}
			// The value after --timeout is consumed here and then skipped by the a++ in the loop.
			if ("--timeout".equals(arg)) secondsToEmulate = Integer.parseInt(args[++a]);
			// If several paths are given, the last one wins.
			if (!arg.startsWith("--")) romPath = arg;
		}
		if (romPath == null) {
			System.err.println(USAGE);
			System.exit(1);
		}
		new GBTester(new File(romPath), printRegisters, printCycles, silent, secondsToEmulate);
	}

	@Override
	public int getMemoryLength() {
		return 0x10000;
	}

	@Override
	public int readByte(int index) {
		// Each value of index >> 13 is an 8 KB region: 0–3 ROM, 4–5 0x8000–0xBFFF, 6 WRAM, 7
		// 0xE000–0xFFFF.
		switch (index >> 13) {
			case 0: // Program ROM
				// The check only fires on an instruction fetch from 0x38, not on a data read, and
				// then falls through to the ROM read.
				if (index == 0x38 && index == cpu.getPrevPC()) {
					done = true;
					cpu.sync();
				}
			case 1: // Program ROM
			case 2: // Program ROM
			case 3: // Program ROM
				int value = rom[index];
				// Comparing with the previous PC means a 0x76 byte read as data does not stop the
				// run.
				if (value == 0x76 && cpu.getPrevPC() == index) { // HALT encountered.
					done = true;
					cpu.sync();
					System.err.println("HALT encountered. Exiting.");
				}
				return value;
			case 4: // Expansion RAM
			case 5: // Expansion RAM
				return 0x00;
			case 6: // Working RAM
				return wram[index & 0x1FFF];
			case 7: // Working RAM
				// Clearing bit 13 mirrors the echo area, e.g. 0xE123 reads 0xC123.
				if (index < 0xFE00) return readByte(index & 0xDFFF);
				if (index < 0xFEA0) return 0x00; // Sprite RAM
			default: // Working RAM, hardware interface, High RAM, interrupt enable flag
				// Reached by fall-through for 0xFEA0 and above; 0xFEA0–0xFEFF reads as 0xFF.
				if (index < 0xFF00) return 0xFF;
				return cpu.readByte(index);
		}
	}

	@Override
	public void writeByte(int index, int byt) {
		switch (index >> 13) {
			case 0: // Program ROM
			case 1: // Program ROM
			case 2: // Program ROM
			case 3: // Program ROM
				// ROM writes are dropped, so rom never changes after loading.
				return;
			case 4: // Expansion RAM
			case 5: // Expansion RAM
				return;
			case 6: // Working RAM
				wram[index & 0x1FFF] = byt;
				return;
			case 7: // Working RAM
				if (index < 0xFE00) {
					writeByte(index & 0xDFFF, byt);
					return;
				}
				if (index < 0xFEA0) return; // Sprite RAM
				if (index < 0xFF00) return;
			default: // Working RAM, hardware interface, High RAM, interrupt enable flag
				// Both ports still reach cpu.writeByte below after printing.
				if (index == 0xFF80 || index == 0xFF81) {
					switch (index & 1) {
						case 0:
							System.out.print(String.format("%02X", byt));
							break;
						case 1:
							if (byt == '\n') System.out.println();
							else System.out.print((char) byt);
							break;
					}
				}
				cpu.writeByte(index, byt);
		}
	}
}
