package Jdts.DataObject;

/**
 * Holder through which an operation hands a short result back to its caller.
 */
public class JPDBShort
{
	public short value;
}
