/*
 * Checked exception that carries only a message, with no cause attached.
 */
package de.evlavik.android.utilities;

public class UnexpectedBehaviourException extends Exception
{
    public UnexpectedBehaviourException(String message)
    {
        super(message);
    }
}
