/*
 * An interface that declares no constants and no methods.
 */
package NSMS;

public interface SMSConst
{
}
