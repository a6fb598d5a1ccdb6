package components;

/**
 * Told by a CPU when its program reads or writes an I/O port.
 */
public interface OutputListener {
	/**
	 * @param id port, the low byte of the address, or 0x77 for STOP
	 * @param data byte written, or -1 for a read
	 * @param cycles cycles into the current execute batch
	 */
	public void outputAvailable(int id, int data, int cycles);
}
