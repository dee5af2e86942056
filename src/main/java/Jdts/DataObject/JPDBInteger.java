package Jdts.DataObject;

/**
 * Holder through which an operation hands an int result back to its caller.
 */
public class JPDBInteger
{
	public int value;
}
