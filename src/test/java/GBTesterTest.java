import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GBTester as a user does, in its own process, on ROMs written here.
 */
public class GBTesterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** stdout, stderr and exit code of the last run */
	private String out, err;
	private int exitCode;

	/** writes a 32 KiB ROM named test.gb with the program at 0x100 and the given bytes after it at 0x150 */
	private String rom(int[] program, int... atMain) throws Exception {
		byte[] image = new byte[0x8000];
		for (int i = 0; i < program.length; i++)
			image[0x100 + i] = (byte) program[i];
		for (int i = 0; i < atMain.length; i++)
			image[0x150 + i] = (byte) atMain[i];
		// the word before _defaultPalette (0x200) points at main
		image[0x1fe] = 0x50;
		image[0x1ff] = 0x01;
		File file = new File(folder.getRoot(), "test.gb");
		Files.write(file.toPath(), image);
		return file.getPath();
	}

	private void run(String... args) throws Exception {
		String[] command = { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", new File("target/classes").getAbsolutePath(), "GBTester" };
		command = Arrays.copyOf(command, command.length + args.length);
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectError(new File(folder.getRoot(), "err")).start();
		out = read(process.getInputStream());
		exitCode = process.waitFor();
		err = new String(Files.readAllBytes(new File(folder.getRoot(), "err").toPath()));
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			bytes.write(buffer, 0, n);
		return bytes.toString().replace("\r", "");
	}

	/** LD SP,FFFE; LD A,'H'; LDH (81),A; LD A,'i'; LDH (81),A; LD A,'\n'; LDH (81),A; LD A,3C; LDH (80),A; LD BC,1234; HALT */
	private static final int[] HELLO = { 0x31, 0xfe, 0xff, 0x3e, 'H', 0xe0, 0x81, 0x3e, 'i', 0xe0, 0x81, 0x3e, '\n', 0xe0, 0x81, 0x3e, 0x3c, 0xe0, 0x80, 0x01, 0x34, 0x12, 0x76 };

	@Test
	public void runEndsOnHaltOrAt0x38() throws Exception {
		run(rom(HELLO));
		assertEquals(0, exitCode);
		assertEquals("HALT encountered. Exiting.\n", err);
		// JP 0038
		run(rom(new int[] { 0xc3, 0x38, 0x00 }));
		assertEquals(0, exitCode);
		assertEquals("", err);
	}

	@Test
	public void romPrintsThroughFF80AndFF81() throws Exception {
		run(rom(HELLO));
		assertEquals("Hi\n3C", out);
	}

	@Test
	public void silentDropsOutputButNotReports() throws Exception {
		run("--silent", "--printRegisters", rom(HELLO));
		assertTrue(out, out.startsWith("BC    : 1234\n"));
	}

	@Test
	public void printRegisters() throws Exception {
		// XOR A after HELLO's last LD A leaves A 0 with Z set
		int[] program = Arrays.copyOf(HELLO, HELLO.length + 1);
		program[HELLO.length - 1] = 0xaf;
		program[HELLO.length] = 0x76;
		run("--printRegisters", rom(program));
		assertEquals("Hi\n3CBC    : 1234\nDE    : 0000\nHL    : 0000\nAF    : 0080\nSP    : FFFE\nPC    : 0117\n", out);
	}

	@Test
	public void printCyclesFromMainOrEiOrStart() throws Exception {
		// LD SP,FFFE (12); EI (4); NOP (4); JP 0150 (16); main: CALL 0160 (24); HALT (4); 0160: RET (16)
		int[] start = { 0x31, 0xfe, 0xff, 0xfb, 0x00, 0xc3, 0x50, 0x01 };
		int[] main = new int[0x11];
		main[0] = 0xcd;
		main[1] = 0x60;
		main[2] = 0x01;
		main[3] = 0x76;
		main[0x10] = 0xc9;
		String path = rom(start, main);
		Files.write(new File(folder.getRoot(), "test.sym").toPath(), "00:0150 main\n00:0200 _defaultPalette\n".getBytes());
		// from main: 44 cycles, less the 32 that the report takes off
		run("--printCycles", path);
		assertEquals("Cycles: 12 (~0.000 seconds)\n", out);
		// no .sym: from EI, 64 cycles less 16 and 32
		new File(folder.getRoot(), "test.sym").delete();
		run("--printCycles", path);
		assertEquals("Cycles: 16 (~0.000 seconds)\n", out);
		// no EI either: a warning, then the whole run of 80 cycles from 0x100 less 16 and 32
		start[3] = 0x00;
		run("--printCycles", rom(start, main));
		assertEquals("Cycles: 32 (~0.000 seconds)\n", out);
		assertTrue(err, err.contains("Failed to find main label."));
	}

	@Test
	public void timeout() throws Exception {
		// JR -2
		run("--timeout", "1", rom(new int[] { 0x18, 0xfe }));
		assertEquals(1, exitCode);
		assertEquals("GBTester timed out.\n", err);
	}

	@Test
	public void usageWithoutRom() throws Exception {
		run("--silent");
		assertEquals(1, exitCode);
		assertTrue(err, err.startsWith("Usage: java -jar GBTester.jar"));
	}
}
