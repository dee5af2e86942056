package Jdts.DataObject;

/**
 * Holder through which an operation hands a String result back to its caller.
 */
public class JPDBString
{
	public String value;
}
