package components.cpu;

import components.OutputListener;

import java.util.LinkedList;

/**
 * <b>CPU</b> is the base class for emulated processors, which access memory through a memory map.
 * 
 */
public abstract class CPU {

	/**
	 * Memory map that defines the processor. This must be set or the CPU will throw a NullPointerException.
	 */
	private MemoryMap memoryMap;

	/**
	 * Table of cycle counts.
	 */
	private final int[] CYCLES;

	/**
	 * List of listeners.
	 */
	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();

	/**
	 * Listener array for executing fired events.
	 */
	private OutputListener[] listeners = new OutputListener[0];

	/**
	 * CPU registers. Defined and used by each processor.
	 */
	protected int regPC, regSP;

	/**
	 * <b>cyclesToExecute</b> is the maximum number of cycles that the current batch of execution should last. Used by the event firing system to accurately time the events in terms of cycles through execution.
	 * 
	 * @see #fireOutputAvailable(int, int)
	 */
	protected int cyclesToExecute;

	/**
	 * Cycles until execution should stop. Updated during execution.
	 */
	protected int cycleCount;

	/**
	 * Creates the <b>CPU</b> with a given memory map.
	 * 
	 * @param memoryMap
	 *            Memory map to associate with this CPU.
	 * @param cycles
	 *            Table of cycle counts per opcode.
	 */
	public CPU(MemoryMap memoryMap, int[] cycles) {
		// Null is accepted here, but every memory access then fails until setMemoryMap is called.
		// The cycle table is kept by reference and needs an entry for every value the memory map
		// can return as an opcode.
		this.memoryMap = memoryMap;
		CYCLES = cycles;
	}

	/**
	 * Sets a new memory map.
	 * 
	 * @param newMemoryMap
	 *            Memory map to define this CPU with now.
	 */
	public void setMemoryMap(MemoryMap newMemoryMap) {
		this.memoryMap = newMemoryMap;
	}

	/**
	 * Read a byte from program memory and advance the PC.
	 * 
	 * @return Byte value contained in memory.
	 */
	protected final int READ_BYTE() {
		// The PC advances after the read, so the fetched byte is the one at the old PC.
		return READ_BYTE(regPC++);
	}

	/**
	 * Read a byte from the given index of program memory.
	 * 
	 * @param index
	 *            Index to read from.
	 * @return Byte value contained in memory.
	 */
	protected final int READ_BYTE(int index) {
		return memoryMap.readByte(index);
	}

	/**
	 * Read a word from program memory and advance the PC by 2.
	 * 
	 * @return Word value contained in memory.
	 */
	protected final int READ_WORD() {
		// Little-endian, and Java evaluates the left operand first, so the low byte comes from the
		// lower address: bytes 0x34, 0x12 give 0x1234, and the PC moves by 2.
		return READ_BYTE() | READ_BYTE() << 8;
	}

	/**
	 * Read a word from the given index in program memory.
	 * 
	 * @param index
	 *            Index to read from.
	 * @return Word value contained in memory.
	 */
	protected final int READ_WORD(int index) {
		return READ_BYTE(index) | READ_BYTE(index + 1) << 8;
	}

	/**
	 * Write a word to memory at the given index.
	 * 
	 * @param index
	 *            Index to write to.
	 * @param word
	 *            Word to write.
	 */
	protected final void WRITE_WORD(int index, int word) {
		// The low byte goes to index and the high byte to index + 1. The word should be 0..0xFFFF,
		// or bits above 15 reach the high byte.
		WRITE_BYTE(index, word & 0xFF);
		WRITE_BYTE(index + 1, word >> 8);
	}

	/**
	 * Write a byte to memory at the given index.
	 * 
	 * @param index
	 *            Index to write to.
	 * @param value
	 *            Value to write.
	 */
	protected final void WRITE_BYTE(int index, int value) {
		memoryMap.writeByte(index, value);
	}

	/**
	 * Execute instructions until the given number of cycles has been used up. At least one instruction is always executed, and the last instruction may overshoot the limit. Interrupts are checked before every instruction.
	 * 
	 * @param cycles
	 *            Number of cycles to execute.
	 * @return Number of cycles that the processor did execute.
	 */
	public final int execute(int cycles) {
		// cyclesToExecute stays fixed for the batch while cycleCount counts down, so their
		// difference is the number of cycles used so far.
		cyclesToExecute = cycles;
		cycleCount = cycles;
		// Even a budget of 0 or less runs one instruction.
		do {
			handleInterrupts();
			int opcode = READ_BYTE();
			// Cycles are charged before the instruction runs, so executeInstruction can adjust
			// cycleCount, e.g. set it to 0 or less to end the batch early.
			cycleCount -= CYCLES[opcode];
			executeInstruction(opcode);
		} while (cycleCount > 0);
		// May exceed the request: execute(100) ending with cycleCount -4 returns 104.
		return cyclesToExecute - cycleCount;
	}

	/**
	 * Reset this CPU to its initial state.
	 */
	public abstract void reset();

	/**
	 * Change the status of an interrupting line for the processor.
	 * 
	 * @param line
	 *            Unique identifier for the interrupt line being changed. Problem-specific.
	 * @param newStatus
	 *            New signal for the interrupt line. Problem-specific.
	 */
	public abstract void setInterruptLine(int line, boolean newStatus);

	/**
	 * Process an instruction given a unique opcode.
	 * 
	 * @param opcode
	 *            Instruction identifier.
	 */
	protected abstract void executeInstruction(int opcode);

	/**
	 * Handle any interrupts that may have triggered. This method is called before every instruction fetch.
	 */
	protected abstract void handleInterrupts();

	/**
	 * @return Array of register names used by this CPU.
	 */
	public abstract String[] getRegisterNames();

	/**
	 * Get the value of a register.
	 * 
	 * @param id
	 *            Register identifier accessed by <b>getRegisterNames()</b>.
	 * @return Integral value residing in the register.
	 */
	public abstract int getRegisterValue(int id);

	/**
	 * @return Array of flag bit names defined for this CPU.
	 */
	public abstract String[] getFlagNames();

	/**
	 * Check the status of a flag bit.
	 * 
	 * @param bitNumber
	 *            The bit number accessed by <b>getFlagNames()</b>.
	 * @return <b>true</b> if the bit is set.
	 */
	public abstract boolean isFlagSet(int bitNumber);

	/**
	 * @return Value of the program counter.
	 */
	public int getPC() {
		return regPC;
	}

	/**
	 * @return Value of the stack pointer.
	 */
	public int getSP() {
		return regSP;
	}

	/**
	 * Tell all of the output listeners that data is available for output.
	 * 
	 * @param id
	 *            Output peripheral identifier.
	 * @param data
	 *            Data to output.
	 */
	protected final void fireOutputAvailable(int id, int data) {
		// Listeners get the cycle offset within the batch, e.g. 400 when 600 of 1000 cycles
		// remain.
		for (OutputListener l : listeners)
			l.outputAvailable(id, data, cyclesToExecute - cycleCount);
	}

	/**
	 * Add a listener to the collection if not already present.
	 * 
	 * @param listener
	 *            Listener to add.
	 */
	public final void addOutputListener(OutputListener listener) {
		// Duplicates are checked with equals. New listeners go to the front, so the newest is
		// notified first.
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			// Firing iterates this array rather than the list, so changing listeners during a
			// notification does not disturb the loop in progress.
			this.listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Remove listener from the collection if present.
	 * 
	 * @param listener
	 *            Listener to remove.
	 */
	public final void removeOutputListener(OutputListener listener) {
		// The array is rebuilt only when something was removed.
		if (listenerList.remove(listener)) this.listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
}
