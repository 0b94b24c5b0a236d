/**
 * Mutable int box that lets a method hand back an extra int.
 */
public final class IntHolder
{
	public int value;

	public IntHolder (int val) {
		value = val;
	}
}
