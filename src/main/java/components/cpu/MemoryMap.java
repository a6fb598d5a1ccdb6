package components.cpu;

/**
 * Memory access handed to the Z80 core when an LR35902 is built.
 */
public interface MemoryMap {
	/**
	 * @param location address to read from
	 * @return byte at address
	 */
	public int readByte(int location);

	/**
	 * @param location address to write to
	 * @param value 
	 */
	public void writeByte(int location, int value);
	
	/**
	 * @return length of memory 
	 */
	public int getMemoryLength();
}
